// Stand-in for the host platform: builder of VduFlavor (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.VduFlavor;

public class VduFlavorBuilder extends RecordBuilder<VduFlavor, VduFlavorBuilder> {
    public VduFlavorBuilder() {
        this(new VduFlavor());
    }

    public VduFlavorBuilder(VduFlavor record) {
        super(record);
    }

    public VduFlavorBuilder name(String name) {
        return set("name", name);
    }

    public VduFlavorBuilder vduName(String vduName) {
        return set("vduName", vduName);
    }

    public VduFlavorBuilder instancesRequired(int instancesRequired) {
        return set("instancesRequired", instancesRequired);
    }
}
