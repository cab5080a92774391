// Stand-in for the host platform: a monitor type definition as a setup rule fills it.
package com.obviro.redcell.rci.monitor;

import java.util.ArrayList;
import java.util.List;

public class MonitorTypeAPI {
    private String monitorTypeID;
    private String displayName;
    private String description;
    private String dropInFormClassName;
    private final List<String> supportedEntityTypes = new ArrayList<>();
    private String workerClassName;
    private String routerClassName;
    private InitializeTargetContextParams initializeTargetContext;

    public String getMonitorTypeID() {
        return monitorTypeID;
    }

    public void setMonitorTypeID(String monitorTypeID) {
        this.monitorTypeID = monitorTypeID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDropInFormClassName(String dropInFormClassName) {
        this.dropInFormClassName = dropInFormClassName;
    }

    public List<String> getSupportedEntityTypes() {
        return supportedEntityTypes;
    }

    public String getWorkerClassName() {
        return workerClassName;
    }

    public void setWorkerClassName(String workerClassName) {
        this.workerClassName = workerClassName;
    }

    public String getRouterClassName() {
        return routerClassName;
    }

    public void setRouterClassName(String routerClassName) {
        this.routerClassName = routerClassName;
    }

    public InitializeTargetContextParams getInitializeTargetContext() {
        return initializeTargetContext;
    }

    public void setInitializeTargetContext(InitializeTargetContextParams initializeTargetContext) {
        this.initializeTargetContext = initializeTargetContext;
    }
}
