// Stand-in for the host platform: VIM or tenant capacity, written from the plug-in's calls.
package com.obviro.rest.nfv.api.nfvi;

import com.obviro.rest.nfv.api.nfvi.builders.VimCapacityBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VimCapacity {
    private String cloudId;
    private int cpuTotal;
    private int cpuUsed;
    private int cpuFree;
    private int memoryTotal;
    private int memoryUsed;
    private int memoryFree;
    private int diskTotal;
    private int diskUsed;
    private int diskFree;
    private int instancesAllowed;
    private int instancesUsed;
    private List<HypervisorStats> hypervisors = new ArrayList<>();
    private Date lastSynced;

    public List<HypervisorStats> getHypervisors() {
        return hypervisors;
    }

    public int getCpuTotal() {
        return cpuTotal;
    }

    public int getCpuUsed() {
        return cpuUsed;
    }

    public int getMemoryUsed() {
        return memoryUsed;
    }

    public int getInstancesUsed() {
        return instancesUsed;
    }

    public VimCapacityBuilder toBuilder() {
        return new VimCapacityBuilder(this);
    }
}
