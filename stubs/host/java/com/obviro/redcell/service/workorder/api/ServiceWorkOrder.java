// Stand-in for the host platform: a work order in memory, an inventory object whose attributes are its data values.
package com.obviro.redcell.service.workorder.api;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.redcell.rci.inventory.base.InvObject;

public class ServiceWorkOrder extends InvObject implements IServiceWorkOrder60 {
    public ServiceWorkOrder() {
        super("SC-WorkOrder");
    }

    @Override
    public Object getDataValue(String name) {
        return readProperty(name);
    }

    @Override
    public void setDataValue(String name, Object value) {
        storeProperty(name, value);
    }

    @Override
    public OWBCDTAttribute getInvAttribute(String name) {
        return getAttribute(name);
    }
}
