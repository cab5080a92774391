// Stand-in for the host platform: builder of VimCapacity (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.nfvi.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.nfvi.HypervisorStats;
import com.obviro.rest.nfv.api.nfvi.VimCapacity;
import java.util.Date;
import java.util.List;

public class VimCapacityBuilder extends RecordBuilder<VimCapacity, VimCapacityBuilder> {
    public VimCapacityBuilder() {
        this(new VimCapacity());
    }

    public VimCapacityBuilder(VimCapacity record) {
        super(record);
    }

    public VimCapacityBuilder cloudId(String cloudId) {
        return set("cloudId", cloudId);
    }

    public VimCapacityBuilder cpuTotal(int cpuTotal) {
        return set("cpuTotal", cpuTotal);
    }

    public VimCapacityBuilder cpuUsed(int cpuUsed) {
        return set("cpuUsed", cpuUsed);
    }

    public VimCapacityBuilder cpuFree(int cpuFree) {
        return set("cpuFree", cpuFree);
    }

    public VimCapacityBuilder memoryTotal(int memoryTotal) {
        return set("memoryTotal", memoryTotal);
    }

    public VimCapacityBuilder memoryUsed(int memoryUsed) {
        return set("memoryUsed", memoryUsed);
    }

    public VimCapacityBuilder memoryFree(int memoryFree) {
        return set("memoryFree", memoryFree);
    }

    public VimCapacityBuilder diskTotal(int diskTotal) {
        return set("diskTotal", diskTotal);
    }

    public VimCapacityBuilder diskUsed(int diskUsed) {
        return set("diskUsed", diskUsed);
    }

    public VimCapacityBuilder diskFree(int diskFree) {
        return set("diskFree", diskFree);
    }

    public VimCapacityBuilder instancesAllowed(int instancesAllowed) {
        return set("instancesAllowed", instancesAllowed);
    }

    public VimCapacityBuilder instancesUsed(int instancesUsed) {
        return set("instancesUsed", instancesUsed);
    }

    public VimCapacityBuilder hypervisors(List<HypervisorStats> hypervisors) {
        return set("hypervisors", hypervisors);
    }

    public VimCapacityBuilder lastSynced(Date lastSynced) {
        return set("lastSynced", lastSynced);
    }
}
