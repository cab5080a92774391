// Stand-in for the host platform: turns discovered data maps into services under a target.
package com.obviro.redcell.service.discovery.api;

import java.util.List;

public interface ISimpleDiscoveryBroker {
    void processServices(String entityType, String targetOid, List<SimpleDiscoveredService> services, String jobId);

    void createServices(String entityType, String targetOid, List<SimpleDiscoveredService> services, String jobId);
}
