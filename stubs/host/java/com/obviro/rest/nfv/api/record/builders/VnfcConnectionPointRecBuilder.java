// Stand-in for the host platform: builder of VnfcConnectionPointRec (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.record.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.record.VnfcConnectionPointRec;

public class VnfcConnectionPointRecBuilder extends RecordBuilder<VnfcConnectionPointRec, VnfcConnectionPointRecBuilder> {
    public VnfcConnectionPointRecBuilder() {
        this(new VnfcConnectionPointRec());
    }

    public VnfcConnectionPointRecBuilder(VnfcConnectionPointRec record) {
        super(record);
    }

    public VnfcConnectionPointRecBuilder name(String name) {
        return set("name", name);
    }

    public VnfcConnectionPointRecBuilder type(String type) {
        return set("type", type);
    }

    public VnfcConnectionPointRecBuilder description(String description) {
        return set("description", description);
    }

    public VnfcConnectionPointRecBuilder vnfId(String vnfId) {
        return set("vnfId", vnfId);
    }

    public VnfcConnectionPointRecBuilder equipmentOid(String equipmentOid) {
        return set("equipmentOid", equipmentOid);
    }

    public VnfcConnectionPointRecBuilder networkId(String networkId) {
        return set("networkId", networkId);
    }

    public VnfcConnectionPointRecBuilder subnet(String subnet) {
        return set("subnet", subnet);
    }

    public VnfcConnectionPointRecBuilder macAddress(String macAddress) {
        return set("macAddress", macAddress);
    }

    public VnfcConnectionPointRecBuilder ipAddress(String ipAddress) {
        return set("ipAddress", ipAddress);
    }

    public VnfcConnectionPointRecBuilder secondaryIpAddress(String secondaryIpAddress) {
        return set("secondaryIpAddress", secondaryIpAddress);
    }

    public VnfcConnectionPointRecBuilder managementInterface(Boolean managementInterface) {
        return set("managementInterface", managementInterface);
    }
}
