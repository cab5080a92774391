// Stand-in for the host platform: VDU record, written from the plug-in's calls.
package com.obviro.rest.nfv.api.record;

import com.obviro.rest.nfv.api.record.builders.VduRecordBuilder;
import java.util.ArrayList;
import java.util.List;

public class VduRecord {
    private String oid;
    private String name;
    private String vnfId;
    private String descriptorId;
    private String virtualMachineId;
    private String equipmentOid;
    private String serviceOid;
    private String ipAddress;
    private String hostname;
    private String vimId;
    private String flavorId;
    private String imageId;
    private VduStatus status;
    private int cpuRequired;
    private int memoryRequired;
    private int diskRequired;
    private List<VnfcInstance> vnfcInstances = new ArrayList<>();

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getVnfId() {
        return vnfId;
    }

    public String getDescriptorId() {
        return descriptorId;
    }

    public String getVirtualMachineId() {
        return virtualMachineId;
    }

    public String getEquipmentOid() {
        return equipmentOid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public String getImageId() {
        return imageId;
    }

    public VduStatus getStatus() {
        return status;
    }

    public int getCpuRequired() {
        return cpuRequired;
    }

    public int getMemoryRequired() {
        return memoryRequired;
    }

    public int getDiskRequired() {
        return diskRequired;
    }

    public List<VnfcInstance> getVnfcInstances() {
        return vnfcInstances;
    }

    public String getServiceOid() {
        return serviceOid;
    }

    public String getFlavorId() {
        return flavorId;
    }

    public VduRecordBuilder toBuilder() {
        return new VduRecordBuilder(this);
    }
}
