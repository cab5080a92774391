// Stand-in for the host platform: properties of a service set while the host works on it.
package com.obviro.redcell.service.api;

public enum ServiceProperty {
    DEPLOY_MODE, RESYNC_MODE
}
