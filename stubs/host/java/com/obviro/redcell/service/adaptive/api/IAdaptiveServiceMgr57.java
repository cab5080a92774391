// Stand-in for the host platform: reads adaptive services and queries them by attribute.
package com.obviro.redcell.service.adaptive.api;

import java.util.List;

public interface IAdaptiveServiceMgr57 {
    IAdaptiveService57 getService(String oid) throws Exception;

    List<IAdaptiveService57> getServices(List<String> oids) throws Exception;

    List<String> indexQuery(String definitionOid, String attributeName, Object value) throws Exception;
}
