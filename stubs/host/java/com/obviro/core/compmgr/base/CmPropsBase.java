// Stand-in for the host platform: a component's properties, kept for the host's component manager.
package com.obviro.core.compmgr.base;

public class CmPropsBase {
    private final String name;
    private final String version;
    private final String[] dependencies;

    public CmPropsBase(String name, String version, String resourceBundle, long componentType, String copyright,
            String helpFile, String startPage, String companyWebUrl, String productId, String[] dependencies,
            String[] licenseTypes, String creationDate, String licenseComponentRef, boolean connectorUpdateRequired,
            boolean local) {
        this.name = name;
        this.version = version;
        this.dependencies = dependencies;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String[] getDependencies() {
        return dependencies;
    }
}
