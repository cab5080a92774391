// Stand-in for the host platform: hypervisor statistics, written from the plug-in's calls.
package com.obviro.rest.nfv.api.nfvi;

import com.obviro.rest.nfv.api.nfvi.builders.HypervisorStatsBuilder;
import java.util.Date;

public class HypervisorStats {
    private String name;
    private String description;
    private String cloudId;
    private String hypervisorType;
    private String hostId;
    private String hostIp;
    private int cpuTotal;
    private int cpuUsed;
    private int cpuFree;
    private int memoryTotal;
    private int memoryUsed;
    private int memoryFree;
    private int diskTotal;
    private int diskUsed;
    private int diskFree;
    private Date lastSynced;

    public String getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }

    public int getCpuUsed() {
        return cpuUsed;
    }

    public int getMemoryUsed() {
        return memoryUsed;
    }

    public HypervisorStatsBuilder toBuilder() {
        return new HypervisorStatsBuilder(this);
    }
}
