// Stand-in for the host platform: factory of descriptor builders, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.ConnectionPointBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VDUBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VduFlavorBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VnfComponentBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VnfDeploymentFlavorBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VnfDescriptorBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VnfLinkDescriptorBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VnfcConnectionPointBuilder;

public final class Builders {
    private Builders() {
    }

    public static VnfDescriptorBuilder vnfd() {
        return new VnfDescriptorBuilder();
    }

    public static VDUBuilder vdu() {
        return new VDUBuilder();
    }

    public static VnfComponentBuilder vnfc() {
        return new VnfComponentBuilder();
    }

    public static VnfcConnectionPointBuilder vnfConnectionPoint() {
        return new VnfcConnectionPointBuilder();
    }

    public static ConnectionPointBuilder connectionPoint() {
        return new ConnectionPointBuilder();
    }

    public static VnfLinkDescriptorBuilder internalVirtualLink() {
        return new VnfLinkDescriptorBuilder();
    }

    public static VduFlavorBuilder vduFlavor() {
        return new VduFlavorBuilder();
    }

    public static VnfDeploymentFlavorBuilder deploymentFlavor() {
        return new VnfDeploymentFlavorBuilder();
    }
}
