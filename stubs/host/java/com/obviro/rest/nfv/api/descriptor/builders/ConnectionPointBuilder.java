// Stand-in for the host platform: builder of ConnectionPoint (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.ConnectionPoint;

public class ConnectionPointBuilder extends RecordBuilder<ConnectionPoint, ConnectionPointBuilder> {
    public ConnectionPointBuilder() {
        this(new ConnectionPoint());
    }

    public ConnectionPointBuilder(ConnectionPoint record) {
        super(record);
    }

    public ConnectionPointBuilder name(String name) {
        return set("name", name);
    }

    public ConnectionPointBuilder type(String type) {
        return set("type", type);
    }

    public ConnectionPointBuilder vnfLinkDescriptorId(String vnfLinkDescriptorId) {
        return set("vnfLinkDescriptorId", vnfLinkDescriptorId);
    }
}
