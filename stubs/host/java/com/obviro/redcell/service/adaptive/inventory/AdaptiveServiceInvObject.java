// Stand-in for the host platform: an adaptive service in the inventory, made from its definition's attributes.
package com.obviro.redcell.service.adaptive.inventory;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.core.buscomp.datatransport.OWBCDTIpAddressAttr;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IServiceMember57;
import com.obviro.redcell.service.api.ServiceProperty;
import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class AdaptiveServiceInvObject extends InvObject implements IAdaptiveService57 {
    public static final String STATE = "com.obviro.redcell.service.Service_State";
    public static final String PROVISIONED = "Provisioned";

    private final ServiceDefinitionProxy definition;
    private final String targetOid;
    private String parentOid;
    private boolean template;
    private String jobId;
    private final List<String[]> members = new ArrayList<>();
    private final Map<ServiceProperty, Object> serviceProperties = new EnumMap<>(ServiceProperty.class);

    /** A new service of the definition under the target, with every attribute of the definition. */
    public AdaptiveServiceInvObject(String definitionOid, String targetOid) {
        super("SC-AdaptiveService");
        this.definition = ServiceDefinitionMgr.getDefinitionProxy(definitionOid);
        this.targetOid = targetOid;
        for (String attribute : definition.getAttributes()) {
            String name = definition.getId() + ".create_" + attribute.replace(":ip", "");
            addAttribute(attribute.endsWith(":ip") ? new OWBCDTIpAddressAttr(name) : new OWBCDTAttribute(name));
        }
        storeProperty(STATE, null);
        if (definition.getTargetAttribute() != null) {
            getAttribute(definition.getTargetAttribute()).setValue(targetOid);
        }
    }

    public ServiceDefinitionProxy getDefinition() {
        return definition;
    }

    @Override
    public String getServiceOID() {
        return getOID();
    }

    @Override
    public String getDefinitionOid() {
        return definition.getOid();
    }

    @Override
    public String getTargetOID() {
        return targetOid;
    }

    @Override
    public IAdaptiveService57 getService() {
        return this;
    }

    public void setParentService(String parentOid) {
        this.parentOid = parentOid;
    }

    @Override
    public IAdaptiveService57 getParentService() {
        return (IAdaptiveService57) Inventory.get(parentOid);
    }

    public void addServiceMember(String role, String serviceOid) {
        members.add(new String[] {role, serviceOid});
    }

    @Override
    public List<IServiceMember57> getServiceMemberList(String role) {
        List<IServiceMember57> list = new ArrayList<>();
        for (final String[] member : members) {
            if (member[0].equals(role)) {
                list.add(() -> member[1]);
            }
        }
        return list;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    @Override
    public boolean isTemplate() {
        return template;
    }

    public void setServiceProperty(ServiceProperty property, Object value) {
        serviceProperties.put(property, value);
    }

    @Override
    public boolean isServicePropertySet(ServiceProperty property) {
        Object value = serviceProperties.get(property);
        return value != null && !Boolean.FALSE.equals(value);
    }

    public void setJobID(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public String getJobID() {
        return jobId;
    }

    public boolean isProvisioned() {
        return PROVISIONED.equals(readProperty(STATE));
    }

    /** The value of the definition's key attribute, which identifies the service on its target. */
    public Object getKey() {
        return definition.getKeyAttribute() == null ? null : readProperty(definition.getKeyAttribute());
    }
}
