// Stand-in for the host platform: deploys, undeploys and drops services.
package com.obviro.redcell.service.api;

public interface IServiceMgr57 {
    void deployService(String serviceOid, String jobId) throws Exception;

    boolean deleteService(String serviceOid, String jobId) throws Exception;

    void cleanService(String serviceOid, String jobId) throws Exception;
}
