// Stand-in for the host platform: builder of VnfDescriptor (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.ConnectionPoint;
import com.obviro.rest.nfv.api.descriptor.VDU;
import com.obviro.rest.nfv.api.descriptor.VnfDeploymentFlavor;
import com.obviro.rest.nfv.api.descriptor.VnfDescriptor;
import com.obviro.rest.nfv.api.descriptor.VnfLinkDescriptor;
import java.util.List;

public class VnfDescriptorBuilder extends RecordBuilder<VnfDescriptor, VnfDescriptorBuilder> {
    public VnfDescriptorBuilder() {
        this(new VnfDescriptor());
    }

    public VnfDescriptorBuilder(VnfDescriptor record) {
        super(record);
    }

    public VnfDescriptorBuilder oid(String oid) {
        return set("oid", oid);
    }

    public VnfDescriptorBuilder name(String name) {
        return set("name", name);
    }

    public VnfDescriptorBuilder description(String description) {
        return set("description", description);
    }

    public VnfDescriptorBuilder version(String version) {
        return set("version", version);
    }

    public VnfDescriptorBuilder vendor(String vendor) {
        return set("vendor", vendor);
    }

    public VnfDescriptorBuilder vdus(List<VDU> vdus) {
        return set("vdus", vdus);
    }

    public VnfDescriptorBuilder virtualLinks(List<VnfLinkDescriptor> virtualLinks) {
        return set("virtualLinks", virtualLinks);
    }

    public VnfDescriptorBuilder deploymentFlavors(List<VnfDeploymentFlavor> deploymentFlavors) {
        return set("deploymentFlavors", deploymentFlavors);
    }

    public VnfDescriptorBuilder connectionPoints(List<ConnectionPoint> connectionPoints) {
        return set("connectionPoints", connectionPoints);
    }
}
