// Stand-in for the host platform: builder of VDU (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.ResourceCreationMethod;
import com.obviro.rest.nfv.api.descriptor.VDU;
import com.obviro.rest.nfv.api.descriptor.VnfComponent;
import java.util.List;

public class VDUBuilder extends RecordBuilder<VDU, VDUBuilder> {
    public VDUBuilder() {
        this(new VDU());
    }

    public VDUBuilder(VDU record) {
        super(record);
    }

    public VDUBuilder name(String name) {
        return set("name", name);
    }

    public VDUBuilder image(String image) {
        return set("image", image);
    }

    public VDUBuilder sysObjectId(String sysObjectId) {
        return set("sysObjectId", sysObjectId);
    }

    public VDUBuilder cpu(int cpu) {
        return set("cpuRequired", cpu);
    }

    public VDUBuilder memory(int memory) {
        return set("memoryRequired", memory);
    }

    public VDUBuilder disk(int disk) {
        return set("diskRequired", disk);
    }

    public VDUBuilder minInstances(int minInstances) {
        return set("minInstances", minInstances);
    }

    public VDUBuilder maxInstances(int maxInstances) {
        return set("maxInstances", maxInstances);
    }

    public VDUBuilder ordinal(int ordinal) {
        return set("ordinal", ordinal);
    }

    public VDUBuilder resourceCreationMethod(ResourceCreationMethod resourceCreationMethod) {
        return set("resourceCreationMethod", resourceCreationMethod);
    }

    public VDUBuilder vnfComponents(List<VnfComponent> vnfComponents) {
        return set("vnfComponents", vnfComponents);
    }
}
