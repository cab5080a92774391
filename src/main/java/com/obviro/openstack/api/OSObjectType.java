package com.obviro.openstack.api;

import com.obviro.common.pattern.IValueEnum;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;

/*
 * OSObjectType
 * Enum to translate between Dorado object type and definition name
 */
public enum OSObjectType implements IValueEnum<String> {

    /**
     * The second argument marks types owned by a tenant; TENANT, FLAVOR, IMAGE, HYPERVISOR,
     * TENANT_USAGE and QUOTA_SET are not.
     */
    TENANT( IOpenStackDefs.TENANT_DEFINITION_NAME, false ),
    SERVER( IOpenStackDefs.SERVER_DEFINITION_NAME, true ),
    FLAVOR( IOpenStackDefs.FLAVOR_DEFINITION_NAME, false ),
    IMAGE( IOpenStackDefs.IMAGE_DEFINITION_NAME, false ),
    ROUTER( IOpenStackDefs.ROUTER_DEFINITION_NAME, true ),
    NETWORK( IOpenStackDefs.NETWORK_DEFINITION_NAME, true ),
    SUBNET( IOpenStackDefs.SUBNET_DEFINITION_NAME, true ),
    PORT( IOpenStackDefs.PORT_DEFINITION_NAME, true ),
    INTERFACE( IOpenStackDefs.ROUTER_INTF_DEFINITION_NAME, true ),
    FLOATING_IP( IOpenStackDefs.FLOATING_IP_DEFINITION_NAME, true ),
    SECURITY_GROUP( IOpenStackDefs.SECURITY_GROUP_DEFINITION_NAME, true ),
    SECURITY_RULE( IOpenStackDefs.SECURITY_RULE_DEFINITION_NAME, true ),
    HYPERVISOR( IOpenStackDefs.HYPERVISOR_DEFINITION_NAME, false ),
    TENANT_USAGE( IOpenStackDefs.TENANT_USAGE_DEFINITION_NAME, false ),
    QUOTA_SET( IOpenStackDefs.QUOTA_DEFINITION_NAME, false );

    String definitionID;
    boolean isTenantAware = false;

    OSObjectType(String defID, boolean isTenantAware) {
        this.definitionID = defID;
        this.isTenantAware = isTenantAware;
    }

    /**
     * value() is the definition name, so resolve and hasType match strings like "OpenStackServer",
     * not enum names like SERVER.
     */
    @Override
    public String value() {
        return definitionID;
    }

    /**
     * Return the entity type based on the definition name
     *
     * @return the service entity type
     */
    public String getEntityType() {
        // Looks the definition up by name on every call; nothing is cached in this enum.
        String oid = ServiceDefinitionMgr.getDefinitionOID(this.definitionID);
        ServiceDefinitionProxy definition = ServiceDefinitionMgr.getDefinitionProxy(oid);

        return definition.getServiceEntityType();
    }

    /**
     * Entity is tenant aware
     *
     * @return true if the entity belongs to a tenant
     */
    public boolean isTenantAware() {
        return this.isTenantAware;
    }

    /**
     * Resolve the enumeration for the entity type
     *
     * @param objType
     * @return OSObjectType
     */
    public static OSObjectType resolve(String objType) { return IValueEnum.Resolver.resolve(OSObjectType.class, objType); }

    /**
     * Method determines if the entity type is supported by the enumeration
     *
     * @param type
     * @return boolean
     */
    public static boolean hasType(String type) {
        // Scans all constants; a null type returns false, since no definition name is null.
        for (OSObjectType val : values()) {
            if (val.value().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
