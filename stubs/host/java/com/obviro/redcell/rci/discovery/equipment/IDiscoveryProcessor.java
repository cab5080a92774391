// Stand-in for the host platform: discovers a managed resource with a discovery profile.
package com.obviro.redcell.rci.discovery.equipment;

public interface IDiscoveryProcessor {
    void discoverResource(String equipmentOid, String discoveryProfileOid) throws Exception;
}
