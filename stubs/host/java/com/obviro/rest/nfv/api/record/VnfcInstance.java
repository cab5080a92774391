// Stand-in for the host platform: VNFC instance record, written from the plug-in's calls.
package com.obviro.rest.nfv.api.record;

import com.obviro.rest.nfv.api.record.builders.VnfcInstanceBuilder;
import java.util.ArrayList;
import java.util.List;

public class VnfcInstance {
    private String name;
    private String vnfId;
    private String vimId;
    private String virtualMachineId;
    private String equipmentOid;
    private List<VnfcConnectionPointRec> connectionPoints = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<VnfcConnectionPointRec> getConnectionPoints() {
        return connectionPoints;
    }

    public VnfcInstanceBuilder toBuilder() {
        return new VnfcInstanceBuilder(this);
    }
}
