// Stand-in for the host platform: builder of VnfRecord (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.record.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.record.VduRecord;
import com.obviro.rest.nfv.api.record.VnfRecord;
import java.util.List;

public class VnfRecordBuilder extends RecordBuilder<VnfRecord, VnfRecordBuilder> {
    public VnfRecordBuilder() {
        this(new VnfRecord());
    }

    public VnfRecordBuilder(VnfRecord record) {
        super(record);
    }

    public VnfRecordBuilder oid(String oid) {
        return set("oid", oid);
    }

    public VnfRecordBuilder name(String name) {
        return set("name", name);
    }

    public VnfRecordBuilder namespace(String namespace) {
        return set("namespace", namespace);
    }

    public VnfRecordBuilder vduRecords(List<VduRecord> vduRecords) {
        return set("vduRecords", vduRecords);
    }
}
