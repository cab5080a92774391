// Stand-in for the host platform: builder of VnfDeploymentFlavor (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.VduFlavor;
import com.obviro.rest.nfv.api.descriptor.VnfDeploymentFlavor;
import java.util.List;

public class VnfDeploymentFlavorBuilder extends RecordBuilder<VnfDeploymentFlavor, VnfDeploymentFlavorBuilder> {
    public VnfDeploymentFlavorBuilder() {
        this(new VnfDeploymentFlavor());
    }

    public VnfDeploymentFlavorBuilder(VnfDeploymentFlavor record) {
        super(record);
    }

    public VnfDeploymentFlavorBuilder name(String name) {
        return set("name", name);
    }

    public VnfDeploymentFlavorBuilder vdus(List<VduFlavor> vdus) {
        return set("vdus", vdus);
    }
}
