/*
 * Fills in a tenant's default security group id and its matching service object id before a work
 * order runs. If the work order already holds a group id, nothing is changed. Otherwise an
 * OpenStack client is built from the controller and tenant stored in the work order, and the
 * security groups are scanned for the one named "default". That id is then looked up in the
 * adaptive service index, and a service id is kept only when exactly one match comes back. Both
 * values are written back, and the method always returns true.
 */
package com.obviro.openstack.workorder;

import com.obviro.common.binder.Factory;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.workorder.api.IServiceWorkOrder60;
import com.obviro.redcell.service.workorder.api.WorkInstructionBrokerAdapter;

import java.util.List;
import java.util.Map;

import org.openstack4j.api.OSClient;

/**
 * Sets the default Security Group id and the related Security Group Service
 * of the Tenant into the Work Order.
 */
public class RuleInstructionBroker extends WorkInstructionBrokerAdapter implements IOpenStackDefs {

	/**
	 * Work order key that is both read first and written back at the end.
	 */
	private static final String GROUP_ID = "Default-Security-Group-Id";
	
	private static final String GROUP_SERVICE_OID = "Default-Security-Group-Service";
	
	@Override
	public boolean preExecute(IServiceWorkOrder60 workOrder, String jobID) {
		
		String groupId = (String)workOrder.getDataValue(GROUP_ID);
		String osTarget = (String)workOrder.getDataValue("OS-Controller");
		String tenantName = (String) workOrder.getDataValue(TENANT_NAME);
	    String groupServiceId = (String) workOrder.getDataValue(GROUP_SERVICE_OID);
	    
	    // An existing id is never looked up again, and the service id is left as it is.
	    if (groupId != null)
	    	return true;
	    try {
	    	OSClient client = OSUtil.getOSClient(jobID, osTarget, tenantName);
	    	IOSEntityProvider groupProvider = Factory.getInstance(IOSEntityProvider.class,
					new Object[] { OSObjectType.SECURITY_GROUP, client });
		    // Find Default Group
			Map<String,String> idNameMap = groupProvider.getIdNameMap();
		    
			// The first entry whose name is exactly "default" wins; if there is none, groupId
			// stays null.
			for (Map.Entry<String,String> entry: idNameMap.entrySet()) {
				String name = entry.getValue();
				if (name.equals("default")) {
					groupId = entry.getKey();
					break;
				}
			}
			
		    
		    // Find Corresponding Security Group Service
			IAdaptiveServiceMgr57 serviceMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
			List<String> oidList = serviceMgr.indexQuery(SECURITY_GROUP_DEFINITION_OID,
					"Security-Group-Id", groupId);
			// With zero matches or several, groupServiceId keeps the value it was read with.
			if (oidList != null && oidList.size()== 1)
				groupServiceId = oidList.get(0);
	    } catch(Exception e) {
	    	// Any failure is only printed, and the values found so far are still written below.
	    	e.printStackTrace();
	    }
		workOrder.setDataValue(GROUP_SERVICE_OID, groupServiceId);
		workOrder.setDataValue(GROUP_ID, groupId);
		return true;
	}

}
