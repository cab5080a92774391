// Stand-in for the host platform: serves the service definitions from the data file the plug-in ships.
package com.obviro.redcell.service.adaptive.inventory;

import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ServiceDefinitionMgr {
    public static final String DEFINITIONS_FILE = "/com/obviro/openstack/service-definitions.json";
    private static final List<ServiceDefinitionProxy> DEFINITIONS = load();

    private ServiceDefinitionMgr() {
    }

    @SuppressWarnings("unchecked")
    private static List<ServiceDefinitionProxy> load() {
        List<ServiceDefinitionProxy> definitions = new ArrayList<>();
        try (InputStream in = ServiceDefinitionMgr.class.getResourceAsStream(DEFINITIONS_FILE)) {
            for (Map<String, Object> definition : (List<Map<String, Object>>) new ObjectMapper().readValue(in, List.class)) {
                definitions.add(new ServiceDefinitionProxy(definition));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + DEFINITIONS_FILE, e);
        }
        return definitions;
    }

    public static String getDefinitionOID(String name) {
        for (ServiceDefinitionProxy definition : DEFINITIONS) {
            if (definition.getId().equals(name)) {
                return definition.getOid();
            }
        }
        return null;
    }

    public static ServiceDefinitionProxy getDefinitionProxy(String oid) {
        for (ServiceDefinitionProxy definition : DEFINITIONS) {
            if (definition.getOid().equals(oid)) {
                return definition;
            }
        }
        return null;
    }

    public static ServiceDefinitionProxy getDefinitionByEntityType(String entityType) {
        for (ServiceDefinitionProxy definition : DEFINITIONS) {
            if (definition.getServiceEntityType().equals(entityType)) {
                return definition;
            }
        }
        return null;
    }
}
