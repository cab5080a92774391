/*
 * Handles port objects in two steps. initialize gives a new port a placeholder port id. save turns
 * the device id the port points at into an object id through the OpenStack cache and writes it
 * into the device attribute.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.core.buscomp.interfaces.IOWBCDTObjectValidationError;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;

import org.apache.log4j.Logger;

public class PortMutator extends MutatorAdapter implements IOpenStackDefs {

    private static Logger log4j = Logger.getLogger(PortMutator.class);

    private static final String PORT_ID_ATTR_NAME = "OpenStackPort.create_Port-Id";
    private static final String DEVICE_ID_ATTR_NAME = "OpenStackPort.create_Device-Id";
    private static final String DEVICE_ATTR_NAME = "OpenStackPort.create_Device";

    @Override
    public void initialize(IInvObjectMutator57 invObject) {
        if (((IInvObject54)invObject).isNew()) {
            invObject.getAttribute(PORT_ID_ATTR_NAME).setValue(OSUtil.getTemporaryId());
        }
    }

    @Override
    public void save(IOWBCDTObjectValidationError log, IInvObjectMutator57 invObject) {
        String deviceId = (String) invObject.getAttribute(DEVICE_ID_ATTR_NAME).getValue();
        // With no device id, the device attribute is left as it was.
        if (deviceId != null) {
            String oid = OSCache.resolveUUID(deviceId);
            // The device attribute is read-only, so the flag is lowered just for this write and
            // raised again right after; users still cannot edit it.
            invObject.getAttribute(DEVICE_ATTR_NAME).setAttributeProperty(OWBCDTAttrProp.NOT_WRITEABLE, false);
            invObject.getAttribute(DEVICE_ATTR_NAME).setValue(oid);
            invObject.getAttribute(DEVICE_ATTR_NAME).setAttributeProperty(OWBCDTAttrProp.NOT_WRITEABLE, true);
        }
    }

}
