// Stand-in for the host platform: VNF descriptor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.VnfDescriptorBuilder;
import java.util.ArrayList;
import java.util.List;

public class VnfDescriptor {
    private String oid;
    private String name;
    private String description;
    private String version;
    private String vendor;
    private List<VDU> vdus = new ArrayList<>();
    private List<VnfLinkDescriptor> virtualLinks = new ArrayList<>();
    private List<VnfDeploymentFlavor> deploymentFlavors = new ArrayList<>();
    private List<ConnectionPoint> connectionPoints = new ArrayList<>();

    public String getOid() {
        return oid;
    }

    public List<VDU> getVdus() {
        return vdus;
    }

    public List<VnfLinkDescriptor> getVirtualLinks() {
        return virtualLinks;
    }

    public String getName() {
        return name;
    }

    public List<VnfDeploymentFlavor> getDeploymentFlavors() {
        return deploymentFlavors;
    }

    public List<ConnectionPoint> getConnectionPoints() {
        return connectionPoints;
    }

    public VnfDescriptorBuilder toBuilder() {
        return new VnfDescriptorBuilder(this);
    }
}
