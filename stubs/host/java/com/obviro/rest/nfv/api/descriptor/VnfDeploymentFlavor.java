// Stand-in for the host platform: VNF deployment flavor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.VnfDeploymentFlavorBuilder;
import java.util.ArrayList;
import java.util.List;

public class VnfDeploymentFlavor {
    private String name;
    private List<VduFlavor> vdus = new ArrayList<>();

    public List<VduFlavor> getVdus() {
        return vdus;
    }

    public VnfDeploymentFlavorBuilder toBuilder() {
        return new VnfDeploymentFlavorBuilder(this);
    }
}
