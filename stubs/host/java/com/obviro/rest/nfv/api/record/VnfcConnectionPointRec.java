// Stand-in for the host platform: VNFC connection point record, written from the plug-in's calls.
package com.obviro.rest.nfv.api.record;

import com.obviro.rest.nfv.api.record.builders.VnfcConnectionPointRecBuilder;

public class VnfcConnectionPointRec {
    private String name;
    private String type;
    private String description;
    private String vnfId;
    private String equipmentOid;
    private String networkId;
    private String subnet;
    private String macAddress;
    private String ipAddress;
    private String secondaryIpAddress;
    private Boolean managementInterface = Boolean.FALSE;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getSubnet() {
        return subnet;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSecondaryIpAddress() {
        return secondaryIpAddress;
    }

    public Boolean getManagementInterface() {
        return managementInterface;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getEquipmentOid() {
        return equipmentOid;
    }

    public VnfcConnectionPointRecBuilder toBuilder() {
        return new VnfcConnectionPointRecBuilder(this);
    }
}
