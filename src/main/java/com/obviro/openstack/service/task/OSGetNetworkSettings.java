/*
 * Looks up an OpenStack network by exact name and copies its ID and its external, admin-state-up
 * and shared flags into the task's user data object. execute reads the controller service OID,
 * tenant name and network name from user data, then builds a client through OSUtil into the os
 * field. Only after that does it call getOSNetwork, which relies on that field being set. Every
 * failure path logs a job status at level 4 and returns 6, and success returns 0.
 */
package com.obviro.openstack.service.task;

import RedCell.RCJobUtil;

import com.obviro.core.bom.IOWBOMClient;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.network.Network;

/**
 * 
 * Task implementation to get network attributes required for orchestration.
 * 
 */
public class OSGetNetworkSettings extends RunnableTaskAdapter implements IOpenStackDefs{
	private static final long serialVersionUID = 4940976069570461756L;

	private static Logger log4j = Logger.getLogger(OSGetNetworkSettings.class);
	
	//OpenStack client reference
	private OSClient os;
	
	//IOWBOM Task Attribute Tags
	private static final String TASK_DEF_ID_PREFIX ="TASKDEF-1420783067984_";
	
	private static final String UD_ATTR_CTRLR_SVC_OID = TASK_DEF_ID_PREFIX + "OS-Controller-Service-OID";	
	private static final String UD_ATTR_TENANT_NAME = TASK_DEF_ID_PREFIX + "OS-Tenant-Name";
	private static final String UD_ATTR_NW_NAME = TASK_DEF_ID_PREFIX + "OS-Network-Name";

	private static final String UD_ATTR_NW_UUID = TASK_DEF_ID_PREFIX + "OS-Network-UUID";
	private static final String UD_ATTR_NW_IS_EXTERNAL = TASK_DEF_ID_PREFIX + "OS-Network-Is-External";
	private static final String UD_ATTR_NW_IS_ADMIN_STATE_UP = TASK_DEF_ID_PREFIX + "OS-Network-Is-Admin-State-Up";
	private static final String UD_ATTR_NW_IS_SHARED = TASK_DEF_ID_PREFIX + "OS-Network-Is-Shared";

	public int execute(ITask57 task, String jobID, IOWBOMClient bom) throws Exception {
		IInvObject70 userData = (IInvObject70)task.getUserData();
		String osCtrlrSvcOID = (String) userData.readProperty(UD_ATTR_CTRLR_SVC_OID);
		// The tenant name is only logged; the network search below does not filter by it.
		String tenantName = (String) userData.readProperty(UD_ATTR_TENANT_NAME);
		String networkName = (String) userData.readProperty(UD_ATTR_NW_NAME);
		// Stays empty until the client's endpoint is read, so a failure before that point reports
		// an empty URL in the outer catch.
		String url = "";
				
		log4j.warn("Controller Service OID provided is: " + osCtrlrSvcOID);
		// Any Throwable from client creation, not just an Exception, ends the task with 6.
		try{
			//get an os client instance based on the service OID of it's	
			os = OSUtil.getOSClient(osCtrlrSvcOID);
		}catch(Throwable t){
			log4j.warn("Failed to instantiate openstack client...", t);
			RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED);
			return 6;
		}
		
		try{
			if (os == null){
				log4j.warn("Failed to establish os client connection");
				RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED);
				return 6;
			}
			
			// Captured before the network lookup so the outer catch can include the endpoint in
			// its failure status.
			url = os.getEndpoint();
			
			if (log4j.isDebugEnabled())
				log4j.debug("Task's input Tenant Name is set to: (" + tenantName + ") and Network Name (to match on) is: (" + networkName + ".");
			
			//pull the Network off of the openstack server
			Network osNetwork = getOSNetwork(networkName);
			// A null here covers both a missing name match and a query error swallowed inside
			// getOSNetwork.
			if (osNetwork == null){
				log4j.warn("No matching Network object was found on specified Open Stack Controller/Tenant.");
				RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_NETWORK);
				return 6;
			}
			

			//retrieve the info and store in the user data of the node
			userData.storeProperty(UD_ATTR_NW_UUID, osNetwork.getId());
			
			log4j.info("network values:  isExternal: " + osNetwork.isRouterExternal() + " is Admin State Up: " + osNetwork.isAdminStateUp() + " Is Shared: " + osNetwork.isShared());
			
			userData.storeProperty(UD_ATTR_NW_IS_ADMIN_STATE_UP, osNetwork.isAdminStateUp());
			userData.storeProperty(UD_ATTR_NW_IS_EXTERNAL, osNetwork.isRouterExternal());
			userData.storeProperty(UD_ATTR_NW_IS_SHARED, osNetwork.isShared());
			
			return 0;
		}catch(Exception e){
			log4j.warn("Execute method - unexpected exceptoin occurred...", e);
			RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, url);
			return 6;
		}
	}
	
	
	/**
	 * searches for the Network object on the Openstack server of the given name.
	 * @param networkName
	 * @return the first matching network, or null if none matches
	 */
	private Network getOSNetwork(String networkName){
		Network foundNetwork = null;
		try{
			// Lists every network visible to the client and takes the first whose name equals
			// networkName exactly, case-sensitively. Networks with a null name are skipped, and a
			// null networkName never matches.
			List<? extends  Network> networks = os.networking().network().list();
			
			String nwName = null;
			for (Network network : networks){
				 nwName = network.getName();
				 if (nwName != null && nwName.equals(networkName)){
					 foundNetwork = network;
					 break;
				 }
			} // for loop
		}catch (Exception e){
			// Query errors are logged and swallowed, so the caller sees the same null as for no
			// match.
			log4j.warn("getOSNetwork method: Error querying Openstack for Network List...", e);
		}
		
		return foundNetwork;
	}

}
