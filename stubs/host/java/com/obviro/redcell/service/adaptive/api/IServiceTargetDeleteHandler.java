// Stand-in for the host platform: drops the services of a target that is removed.
package com.obviro.redcell.service.adaptive.api;

public interface IServiceTargetDeleteHandler {
    void cleanServices(String targetOid) throws Exception;
}
