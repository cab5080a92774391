/*
 * Handles security groups. A new group gets a hidden placeholder id at initialization. At save, a
 * new group takes over its parent service's tenant id once that parent holds a real one.
 * Validation only reads the template flag.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.core.buscomp.interfaces.IOWBCDTObjectValidationError;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.rci.inventory.base.IInvTxn56;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;

import org.apache.log4j.Logger;

public class SecurityGroupMutator extends MutatorAdapter implements IOpenStackDefs {

    private static Logger log4j = Logger.getLogger(SecurityGroupMutator.class);

    private static final String GROUP_ID_ATTR_NAME = "OpenStackSecurityGroup.create_Security-Group-Id";
    private static final String TENANT_ID_ATTR_NAME = "OpenStackSecurityGroup.create_Tenant-Id";

    String osTarget = null;
    String tenant = null;
    
    @Override
    public void initialize(IInvObjectMutator57 invObject) {
        if (((IInvObject54)invObject).isNew()) {
            invObject.getAttribute(GROUP_ID_ATTR_NAME).setValue(OSUtil.getTemporaryId());
            // Hiding keeps the placeholder out of view; existing groups keep their id and
            // visibility as stored.
            invObject.getAttribute(GROUP_ID_ATTR_NAME).setAttributeProperty(OWBCDTAttrProp.HIDDEN, true);
        }
    }
    
    @Override
    public void validate(IInvTxn56 pInvTxn, IOWBCDTObjectValidationError log, IInvObjectMutator57 invObject) {
        IAdaptiveService57 service = (IAdaptiveService57) invObject;
        boolean isTemplate = service.isTemplate();
        if (!isTemplate) {}
    }
    
    @Override
    public void save(IOWBCDTObjectValidationError log, IInvObjectMutator57 invObject) {
        IAdaptiveService57 service = (IAdaptiveService57) invObject;
        // Only new groups copy the tenant id. A missing parent, a null id or an id starting with
        // the temporary prefix leaves the group's own tenant id as it is; for example, a parent
        // still holding a placeholder contributes nothing.
        if (((IInvObject54)invObject).isNew()) {
            IAdaptiveService57 parent = service.getParentService();
            if (parent != null) {
                // The parent's attribute is read by the bare name Tenant-Id, unlike this object's
                // prefixed attribute names.
                String tenantId = (String) parent.getAttribute("Tenant-Id").getValue();
                if (tenantId != null && !tenantId.startsWith(TEMPORARY_ID_PREFIX)) {
                    service.getAttribute(TENANT_ID_ATTR_NAME).setValue(tenantId);
                }
            }
        }
    }

}
