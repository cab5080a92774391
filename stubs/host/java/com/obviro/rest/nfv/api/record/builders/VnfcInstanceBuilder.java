// Stand-in for the host platform: builder of VnfcInstance (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.record.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.record.VnfcConnectionPointRec;
import com.obviro.rest.nfv.api.record.VnfcInstance;
import java.util.List;

public class VnfcInstanceBuilder extends RecordBuilder<VnfcInstance, VnfcInstanceBuilder> {
    public VnfcInstanceBuilder() {
        this(new VnfcInstance());
    }

    public VnfcInstanceBuilder(VnfcInstance record) {
        super(record);
    }

    public VnfcInstanceBuilder name(String name) {
        return set("name", name);
    }

    public VnfcInstanceBuilder vnfId(String vnfId) {
        return set("vnfId", vnfId);
    }

    public VnfcInstanceBuilder vimId(String vimId) {
        return set("vimId", vimId);
    }

    public VnfcInstanceBuilder virtualMachineId(String virtualMachineId) {
        return set("virtualMachineId", virtualMachineId);
    }

    public VnfcInstanceBuilder equipmentOid(String equipmentOid) {
        return set("equipmentOid", equipmentOid);
    }

    public VnfcInstanceBuilder connectionPoints(List<VnfcConnectionPointRec> connectionPoints) {
        return set("connectionPoints", connectionPoints);
    }
}
