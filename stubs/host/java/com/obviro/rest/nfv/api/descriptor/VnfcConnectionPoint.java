// Stand-in for the host platform: VNFC connection point descriptor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.VnfcConnectionPointBuilder;

public class VnfcConnectionPoint {
    private String name;
    private String type;
    private String virtualLinkName;
    private ConnectionPointRole role;
    private boolean managementInterface;

    public String getName() {
        return name;
    }

    public VnfcConnectionPointBuilder toBuilder() {
        return new VnfcConnectionPointBuilder(this);
    }
}
