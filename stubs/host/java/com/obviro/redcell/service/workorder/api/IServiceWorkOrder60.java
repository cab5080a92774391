// Stand-in for the host platform: a service work order, its data values and attributes.
package com.obviro.redcell.service.workorder.api;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;

public interface IServiceWorkOrder60 {
    Object getDataValue(String name);

    void setDataValue(String name, Object value);

    OWBCDTAttribute getInvAttribute(String name);
}
