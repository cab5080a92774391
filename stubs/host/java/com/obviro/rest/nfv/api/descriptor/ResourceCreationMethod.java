// Stand-in for the host platform: how a VDU's managed resource is created, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

public enum ResourceCreationMethod {
    NFV_MODEL, VIM_MODEL, CREATE_RESOURCE_ONLY
}
