// Stand-in for the host platform: VNF external connection point descriptor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.ConnectionPointBuilder;

public class ConnectionPoint {
    private String name;
    private String type;
    private String vnfLinkDescriptorId;

    public ConnectionPointBuilder toBuilder() {
        return new ConnectionPointBuilder(this);
    }
}
