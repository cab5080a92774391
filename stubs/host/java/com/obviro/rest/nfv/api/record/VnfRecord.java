// Stand-in for the host platform: VNF record, written from the plug-in's calls.
package com.obviro.rest.nfv.api.record;

import com.obviro.rest.nfv.api.record.builders.VnfRecordBuilder;
import java.util.ArrayList;
import java.util.List;

public class VnfRecord {
    private String oid;
    private String name;
    private String namespace;
    private List<VduRecord> vduRecords = new ArrayList<>();

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public List<VduRecord> getVduRecords() {
        return vduRecords;
    }

    public VnfRecordBuilder toBuilder() {
        return new VnfRecordBuilder(this);
    }
}
