// Stand-in for the host platform: builder of VnfcConnectionPoint (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.ConnectionPointRole;
import com.obviro.rest.nfv.api.descriptor.VnfcConnectionPoint;

public class VnfcConnectionPointBuilder extends RecordBuilder<VnfcConnectionPoint, VnfcConnectionPointBuilder> {
    public VnfcConnectionPointBuilder() {
        this(new VnfcConnectionPoint());
    }

    public VnfcConnectionPointBuilder(VnfcConnectionPoint record) {
        super(record);
    }

    public VnfcConnectionPointBuilder name(String name) {
        return set("name", name);
    }

    public VnfcConnectionPointBuilder type(String type) {
        return set("type", type);
    }

    public VnfcConnectionPointBuilder virtualLinkName(String virtualLinkName) {
        return set("virtualLinkName", virtualLinkName);
    }

    public VnfcConnectionPointBuilder role(ConnectionPointRole role) {
        return set("role", role);
    }

    public VnfcConnectionPointBuilder managementInterface(boolean managementInterface) {
        return set("managementInterface", managementInterface);
    }
}
