// Stand-in for the host platform: builder of VirtualMachine (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.nfvi.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.nfvi.VirtualMachine;
import com.obviro.rest.nfv.api.record.VduStatus;

public class VirtualMachineBuilder extends RecordBuilder<VirtualMachine, VirtualMachineBuilder> {
    public VirtualMachineBuilder() {
        this(new VirtualMachine());
    }

    public VirtualMachineBuilder(VirtualMachine record) {
        super(record);
    }

    public VirtualMachineBuilder serverId(String serverId) {
        return set("serverId", serverId);
    }

    public VirtualMachineBuilder name(String name) {
        return set("name", name);
    }

    public VirtualMachineBuilder namespace(String namespace) {
        return set("namespace", namespace);
    }

    public VirtualMachineBuilder hypervisorHost(String hypervisorHost) {
        return set("hypervisorHost", hypervisorHost);
    }

    public VirtualMachineBuilder image(String image) {
        return set("image", image);
    }

    public VirtualMachineBuilder imageId(String imageId) {
        return set("imageId", imageId);
    }

    public VirtualMachineBuilder status(VduStatus status) {
        return set("status", status);
    }

    public VirtualMachineBuilder cpu(int cpu) {
        return set("cpu", cpu);
    }

    public VirtualMachineBuilder ram(int ram) {
        return set("ram", ram);
    }

    public VirtualMachineBuilder disk(int disk) {
        return set("disk", disk);
    }
}
