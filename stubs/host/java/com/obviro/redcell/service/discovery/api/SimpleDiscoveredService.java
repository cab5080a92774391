// Stand-in for the host platform: one discovered service - its entity type and data map.
package com.obviro.redcell.service.discovery.api;

import java.util.Map;

public class SimpleDiscoveredService {
    private String entityType;
    private Map<String, Object> dataMap;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
