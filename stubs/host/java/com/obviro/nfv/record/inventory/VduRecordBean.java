// Stand-in for the host platform: a VDU record as the host stores it.
package com.obviro.nfv.record.inventory;

import com.obviro.rest.nfv.api.record.VduStatus;

public class VduRecordBean {
    private final String oid;
    private final String name;
    private final VduStatus status;
    private final String serviceOid;
    private int cpuRequired;
    private int memoryRequired;
    private int diskRequired;

    public VduRecordBean(String oid, String name, VduStatus status, String serviceOid) {
        this.oid = oid;
        this.name = name;
        this.status = status;
        this.serviceOid = serviceOid;
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public VduStatus getStatus() {
        return status;
    }

    public String getServiceOid() {
        return serviceOid;
    }

    public int getCpuRequired() {
        return cpuRequired;
    }

    public void setCpuRequired(int cpuRequired) {
        this.cpuRequired = cpuRequired;
    }

    public int getMemoryRequired() {
        return memoryRequired;
    }

    public void setMemoryRequired(int memoryRequired) {
        this.memoryRequired = memoryRequired;
    }

    public int getDiskRequired() {
        return diskRequired;
    }

    public void setDiskRequired(int diskRequired) {
        this.diskRequired = diskRequired;
    }
}
