// Stand-in for the host platform: VNF internal virtual link descriptor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.VnfLinkDescriptorBuilder;
import java.util.ArrayList;
import java.util.List;

public class VnfLinkDescriptor {
    private String name;
    private String connectivityType;
    private List<String> connections = new ArrayList<>();

    public String getName() {
        return name;
    }

    public VnfLinkDescriptorBuilder toBuilder() {
        return new VnfLinkDescriptorBuilder(this);
    }
}
