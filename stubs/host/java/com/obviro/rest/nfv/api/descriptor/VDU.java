// Stand-in for the host platform: VDU descriptor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.VDUBuilder;
import java.util.ArrayList;
import java.util.List;

public class VDU {
    private String name;
    private String image;
    private String sysObjectId;
    private int cpuRequired;
    private int memoryRequired;
    private int diskRequired;
    private int bandwidthRequired;
    private int minInstances;
    private int maxInstances;
    private int ordinal;
    private ResourceCreationMethod resourceCreationMethod;
    private List<VnfComponent> vnfComponents = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<VnfComponent> getVnfComponents() {
        return vnfComponents;
    }

    public String getImage() {
        return image;
    }

    public String getSysObjectId() {
        return sysObjectId;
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

    public int getBandwidthRequired() {
        return bandwidthRequired;
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public ResourceCreationMethod getResourceCreationMethod() {
        return resourceCreationMethod;
    }

    public VDUBuilder toBuilder() {
        return new VDUBuilder(this);
    }
}
