// Stand-in for the host platform: a service definition as the plug-in ships it in its definitions file.
package com.obviro.redcell.service.studio.domain;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceDefinitionProxy {
    private final Map<String, Object> definition;

    public ServiceDefinitionProxy(Map<String, Object> definition) {
        this.definition = definition;
    }

    private String get(String field) {
        return (String) definition.get(field);
    }

    /** The definition name, e.g. OpenStackServer. */
    public String getId() {
        return get("name");
    }

    public String getOid() {
        return get("oid");
    }

    public String getServiceEntityType() {
        return get("entityType");
    }

    /** The attribute that holds the service's target. */
    public String getTargetAttribute() {
        return get("target");
    }

    /** The attribute that identifies a service of this definition on its target. */
    public String getKeyAttribute() {
        return get("key");
    }

    public String getRunnerClassName() {
        return get("runner");
    }

    public String getMutatorClassName() {
        return get("mutator");
    }

    public String getScript() {
        return get("script");
    }

    /** Attribute keys; "name:ip" marks an IP address attribute. */
    @SuppressWarnings("unchecked")
    public List<String> getAttributes() {
        List<String> attributes = (List<String>) definition.get("attributes");
        return attributes == null ? Collections.<String>emptyList() : attributes;
    }
}
