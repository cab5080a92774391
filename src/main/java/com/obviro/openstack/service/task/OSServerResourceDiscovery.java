/*
 * Re-harvests an OpenStack server's attributes for the adaptive service named by the task's target
 * OID. The service's definition must resolve to SERVER_DEFINITION_NAME, otherwise the task does
 * nothing and returns 0. For a matching service, its target OID and its project, server ID,
 * instance name and floating IP attributes drive the client lookup and the call to
 * ServerUtil.discover. The result of that call becomes the task result.
 */
package com.obviro.openstack.service.task;

import RedCell.RCJobUtil;

import com.obviro.common.binder.Factory;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.openstack.util.ServerUtil;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.model.compute.Server;

public class OSServerResourceDiscovery extends RunnableTaskAdapter implements IOpenStackDefs{
	private static final long serialVersionUID = 3810976069570461756L;

	private static Logger log4j = Logger.getLogger(OSServerResourceDiscovery.class);
		
	@Override
	public int execute(ITask57 task, String jobID, IOWBOMClient bom) throws Exception {
		String serverName = null;
		try{
			//get the OID of the selected VM service
			String oid = task.getTargetOID();
			
			//get the AbstractAdaptiveService
		    IAdaptiveServiceMgr57 serviceMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
		    IAdaptiveService57 vmService = serviceMgr.getService(oid);
		    
		    //make sure we got the right service
		    String definitionOID = vmService.getDefinitionOid();
		    
		    ServiceDefinitionProxy proxy = ServiceDefinitionMgr.getDefinitionProxy(definitionOID);
		    // A missing proxy or a different definition ID returns 0 without contacting OpenStack.
		    if (proxy == null || !proxy.getId().equals(SERVER_DEFINITION_NAME)) return 0;
		    		    
			
			//open stack controller/hypervisor target
			String osTarget = vmService.getTargetOID();
			
			//get the user data values
			String tenantName =  (String)vmService.getAttribute("Project").getValue();
			String serverId = (String)vmService.getAttribute("Server-Id").getValue();
			serverName =  (String)vmService.getAttribute("Instance-Name").getValue();
			String floatingIp = (String)vmService.getAttribute("Floating-IP-Address").getValue();
			
			
			//get the ope stack controller client instance
			OSClient os = OSUtil.getOSClient(jobID, osTarget, tenantName);
			// A null client is the only path in this method that returns 6.
			if (os == null){
				return 6;
			}
			
			//get a fresh version of the server
			Server server = os.compute().servers().get(serverId);
			
			if (server == null){
				// A missing server is logged with the instance name, but execution still continues
				// into ServerUtil.discover with the null server.
				RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_SERVER_NOT_FOUND, serverName);
			}
			
			//retrieve the Nova server object on the hypersiorvisor and harvest it's attributes
			return ServerUtil.discover(os, server, floatingIp, jobID);
			
			
		} catch(ClientResponseException cre){
			String message = cre.getMessage();
			
			log4j.warn("Operation Failed: ", cre);
			
			// serverName is still null here if the exception came before the Instance-Name
			// attribute was read. Either way the failure is logged as a status and the task
			// returns 0.
			RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_SERVER_NOT_FOUND, serverName, message);
			return 0;
		}
		catch(Throwable t){
			log4j.warn("Failed to instantiate openstack client...", t);
			// Any other Throwable is logged and also returns 0, with no job status entry.
			return 0;

		}	
	}
}
