// Stand-in for the host platform: VDU entry of a deployment flavor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.VduFlavorBuilder;

public class VduFlavor {
    private String name;
    private String vduName;
    private int instancesRequired;

    public int getInstancesRequired() {
        return instancesRequired;
    }

    public VduFlavorBuilder toBuilder() {
        return new VduFlavorBuilder(this);
    }
}
