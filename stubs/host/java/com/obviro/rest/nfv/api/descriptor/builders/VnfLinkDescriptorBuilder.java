// Stand-in for the host platform: builder of VnfLinkDescriptor (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.VnfLinkDescriptor;
import java.util.List;

public class VnfLinkDescriptorBuilder extends RecordBuilder<VnfLinkDescriptor, VnfLinkDescriptorBuilder> {
    public VnfLinkDescriptorBuilder() {
        this(new VnfLinkDescriptor());
    }

    public VnfLinkDescriptorBuilder(VnfLinkDescriptor record) {
        super(record);
    }

    public VnfLinkDescriptorBuilder name(String name) {
        return set("name", name);
    }

    public VnfLinkDescriptorBuilder connectivityType(String connectivityType) {
        return set("connectivityType", connectivityType);
    }

    public VnfLinkDescriptorBuilder connections(List<String> connections) {
        return set("connections", connections);
    }
}
