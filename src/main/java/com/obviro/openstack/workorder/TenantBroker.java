package com.obviro.openstack.workorder;

import com.obviro.core.buscomp.datatransport.OWBCDTIpAddressAttr;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.service.workorder.api.IServiceWorkOrder60;
import com.obviro.redcell.service.workorder.api.WorkOrderBrokerAdapter;

/**
 * This Class is the Work Order Broker class used to reset the Tenant IDs
 * in the Work Order of a new Tenant.
 * 
 * 
 */
public class TenantBroker extends WorkOrderBrokerAdapter {

	/** This method initializes the Tenant and Security Group IDs to null and the CIDR subnet to 24 */
	@Override
	public void initialize(IServiceWorkOrder60 workOrder) {
		// If is a new, not saved inventory: reset ID
		if (((IInvObject54)workOrder).isNew()){
			// Runs only for new, unsaved objects, so saved tenants keep their ids.
			workOrder.setDataValue("Tenant-ID", null);
			workOrder.setDataValue("Tenant-Service-ID", null);
			workOrder.setDataValue("Default-Security-Group-Id", null);
			workOrder.setDataValue("Default-Security-Group-Service", null);
			// The cast assumes CIDR-Address is an IP address attribute. The default subnet of 24
			// is set only on new tenants.
			OWBCDTIpAddressAttr ipAttr = (OWBCDTIpAddressAttr) workOrder.getInvAttribute("CIDR-Address");
			ipAttr.setSubnetValue("24");
		}

	}

	@Override
	public void runThroughEdits(IServiceWorkOrder60 invObject) {
		// none
	}

}
