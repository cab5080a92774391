// Stand-in for the host platform: builder of HypervisorStats (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.nfvi.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.nfvi.HypervisorStats;
import java.util.Date;

public class HypervisorStatsBuilder extends RecordBuilder<HypervisorStats, HypervisorStatsBuilder> {
    public HypervisorStatsBuilder() {
        this(new HypervisorStats());
    }

    public HypervisorStatsBuilder(HypervisorStats record) {
        super(record);
    }

    public HypervisorStatsBuilder name(String name) {
        return set("name", name);
    }

    public HypervisorStatsBuilder description(String description) {
        return set("description", description);
    }

    public HypervisorStatsBuilder cloudId(String cloudId) {
        return set("cloudId", cloudId);
    }

    public HypervisorStatsBuilder hypervisorType(String hypervisorType) {
        return set("hypervisorType", hypervisorType);
    }

    public HypervisorStatsBuilder hostId(String hostId) {
        return set("hostId", hostId);
    }

    public HypervisorStatsBuilder hostIp(String hostIp) {
        return set("hostIp", hostIp);
    }

    public HypervisorStatsBuilder cpuTotal(int cpuTotal) {
        return set("cpuTotal", cpuTotal);
    }

    public HypervisorStatsBuilder cpuUsed(int cpuUsed) {
        return set("cpuUsed", cpuUsed);
    }

    public HypervisorStatsBuilder cpuFree(int cpuFree) {
        return set("cpuFree", cpuFree);
    }

    public HypervisorStatsBuilder memoryTotal(int memoryTotal) {
        return set("memoryTotal", memoryTotal);
    }

    public HypervisorStatsBuilder memoryUsed(int memoryUsed) {
        return set("memoryUsed", memoryUsed);
    }

    public HypervisorStatsBuilder memoryFree(int memoryFree) {
        return set("memoryFree", memoryFree);
    }

    public HypervisorStatsBuilder diskTotal(int diskTotal) {
        return set("diskTotal", diskTotal);
    }

    public HypervisorStatsBuilder diskUsed(int diskUsed) {
        return set("diskUsed", diskUsed);
    }

    public HypervisorStatsBuilder diskFree(int diskFree) {
        return set("diskFree", diskFree);
    }

    public HypervisorStatsBuilder lastSynced(Date lastSynced) {
        return set("lastSynced", lastSynced);
    }
}
