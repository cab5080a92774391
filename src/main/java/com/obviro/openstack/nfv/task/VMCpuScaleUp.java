/*
 * Scales an OpenStack server up to the next larger flavor. It finds the VDU record from the task
 * target and requires NORMAL status and a service built from the server definition. It picks the
 * flavor with the fewest extra vCPUs that has no less RAM or disk, then resizes, waits for
 * "resized", confirms, and waits for "active". It re-reads the server to verify the result and
 * only then saves the new flavor to the service and the VDU record. Each failure path returns 6;
 * most also write a job status message.
 */
package com.obviro.openstack.nfv.task;

import RedCell.RCJobUtil;

import com.obviro.common.binder.Factory;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.nfv.domain.model.record.IVduRepository;
import com.obviro.nfv.record.inventory.VduRecordBean;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.openstack.util.ServerUtil;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.InvException;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;
import com.obviro.rest.nfv.api.record.VduStatus;

import java.util.List;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.compute.Flavor;
import org.openstack4j.model.compute.Server;

public class VMCpuScaleUp extends RunnableTaskAdapter implements IOpenStackDefs {

	private static Logger log4j = Logger.getLogger(VMCpuScaleUp.class);
		
	public int execute(ITask57 task, String jobID, IOWBOMClient bom) throws Exception {
		
		// Declared outside the try so the catch handlers can report the server name.
		String serverName = null;
		String serverId = null;
		Flavor newFlavor = null;
		
		try {
			
			//determine inventory to scale
			String oid = task.getTargetOID();
			
			IVduRepository vduMgr = Factory.getInstance(IVduRepository.class);
			
			VduRecordBean vdu = vduMgr.findById(oid);
			
			// Resizing is refused for any VDU whose status is not NORMAL.
			if (!vdu.getStatus().equals(VduStatus.NORMAL)) {
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_VM_STATE_CANNOT_RESIZE, vdu.getName(), "Vdu Status: " + vdu.getStatus());
				return 6;
			}
			
			IAdaptiveServiceMgr57 asServiceMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
			
			IAdaptiveService57 vmService = asServiceMgr.getService(vdu.getServiceOid());
			
			//make sure this task only gets applied to OpenStack servers
			String definitionOID = vmService.getDefinitionOid();
			ServiceDefinitionProxy proxy = ServiceDefinitionMgr.getDefinitionProxy(definitionOID);
		
			// Services from any other definition are rejected without a job status message.
			if (proxy == null || (!proxy.getId().equals(SERVER_DEFINITION_NAME))) {
				return 6;
			}
			
			String osTarget = vmService.getTargetOID();
			
			// A missing attribute makes getAttribute(...).getValue() throw, and the Throwable
			// handler catches it.
			String tenantName = (String)vmService.getAttribute("Project").getValue();
			serverId = (String)vmService.getAttribute("Server-Id").getValue();
			String currentFlavorId = (String)vmService.getAttribute("Flavor-Id").getValue();
			
			serverName = (String)vmService.getAttribute("Instance-Name").getValue();
			
			OSClient os = OSUtil.getOSClient(jobID, osTarget, tenantName);
			if (os == null) {
				log4j.error("Cannot find OS Client for " + serverName);
				return 6;				
			}
			
			// The current flavor's vCPU, RAM and disk are the baseline every candidate must beat.
			Flavor currentFlavor = os.compute().flavors().get(currentFlavorId);
			
			int currentCpu = currentFlavor.getVcpus();
			int currentRam = currentFlavor.getRam();
			int currentDisk = currentFlavor.getDisk();
						
			List<? extends Flavor> flavors = os.compute().flavors().list();
			
			boolean isFound = false;
			
			for (Flavor flavor : flavors) {
				
				// A candidate needs strictly more vCPUs and at least equal RAM and disk. Example
				// with current 2/4096/40: 4/4096/40 passes, 2/8192/80 fails on CPU, 4/2048/80
				// fails on RAM.
				if (flavor.getVcpus() <= currentCpu || flavor.getRam() < currentRam || flavor.getDisk() < currentDisk) {
					continue;
				}
				
				if (! isFound) {
					isFound = true;
					newFlavor = flavor;
				}
				else {
					//prefer the smallest cpu increase
					if (flavor.getVcpus() < newFlavor.getVcpus()) {
						newFlavor = flavor;
					}
					//prefer less ram/disk if same CPU
					else if (flavor.getVcpus() == newFlavor.getVcpus() && flavor.getRam() < newFlavor.getRam() && flavor.getDisk() < newFlavor.getDisk()) {
						newFlavor = flavor;
					}
				}
			}
			
			// No candidate means no scale-up; the job is told and the task fails.
			if (! isFound || newFlavor == null) {

				log4j.warn("No flavor avaliable for Scale Up");
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_NO_FLAVOR_FOUND);

				return 6;
			}
			
			// Pipe-separated parameters: server name, new flavor name, new flavor id.
			String params = serverName + "|" + newFlavor.getName() + "|" + newFlavor.getId();
			String details = "Name     : " + newFlavor.getName() + "\nId       : " + newFlavor.getId() + "\nCPU      : " + newFlavor.getVcpus() + "\nRAM      : " + newFlavor.getRam() + "\nRoot Disk: " + newFlavor.getDisk() + "\nSwap Disk: " + newFlavor.getSwap() + "\nEphemeral: " + newFlavor.getEphemeral(); 
			
			RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 2, MSG_RESIZE_FLAVOR_INFO, params, details); 

			//now apply
			Server server = os.compute().servers().get(serverId);
			if (server == null) {
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_SERVER_NOT_FOUND, serverName);
				return 6;
			}
			
			// The new flavor id and name are set on the service in memory now, but the service is
			// saved only after the double-check succeeds.
			OWBCDTAttribute flavorIdAtt = vmService.getAttribute("Flavor-Id");
			flavorIdAtt.setValue(newFlavor.getId());
			
			OWBCDTAttribute flavorNameAtt = vmService.getAttribute("Flavor");
			flavorNameAtt.setValue(newFlavor.getName());
			
			IDSObjectMgr57 objMgr = Factory.getInstance(IDSObjectMgr57.class);
			
			// The resize request is sent only after the flavor attributes are updated and the
			// server is confirmed to exist.
			ActionResponse response = os.compute().servers().resize(serverId, newFlavor.getId());			
			
			log4j.info("RESIZE Response: " + response.toString());
			
			// Success is taken from the response's string form by looking for "success=true".
			boolean success = response.toString().indexOf("success=true") != -1;
			
			boolean isResized = false;
			
			if (success) {

				// Confirmation is sent only if the server reached "resized" within the polling
				// window.
				isResized = waitForState(server, os, "resized", jobID);

				if (isResized) {
					
					log4j.info("sending confirm message...");
										
					response = os.compute().servers().confirmResize(server.getId());
					
					log4j.info("CONFIRM Response: " + response.toString());
					
					waitForState(server, os, "active", jobID);
				}
				
				// Hypervisor discovery runs whenever the resize request succeeded, even if the
				// resize was never confirmed.
				ServerUtil.runHypervisorDiscovery(os, jobID);
				
			}

			// Either a failed request or an unreached "resized" state ends the task without saving
			// anything.
			if (!success || !isResized) {
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_RESIZE_NOT_CONFIRMED, serverName);
				return 6;
			}
			
			//double-check
			Server test = os.compute().servers().get(serverId);
			
			// Passes only when the re-read server is "active" and its flavor id equals the chosen
			// flavor's id.
			if (!test.getVmState().contentEquals("active") || !test.getFlavor().getId().contentEquals(newFlavor.getId())) {
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_SERVER_RESIZE_FAILED, serverName);
				return 6;
			}
			
			//now manually update the service data
			objMgr.saveInvObject((IInvObject54)vmService, null);

			//add to VDU record
			vdu.setCpuRequired(newFlavor.getVcpus());
			// The VDU's required CPU, memory and disk take the new flavor's values, and vduMgr.add
			// stores the record.
			vdu.setMemoryRequired(newFlavor.getRam());
			vdu.setDiskRequired(newFlavor.getDisk());
			
			vduMgr.add(vdu);
		}
		catch (ClientResponseException e) {
			
			// OpenStack API errors are reported under the server-not-found message, with the API's
			// message attached.
			String message = e.getMessage();
			
			log4j.warn("Operation Failed: ", e);
			
			RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_SERVER_NOT_FOUND, serverName, message);
			return 6;
		}
		catch (InvException e) {
			// Inventory errors are only logged, and no job status is written.
			log4j.warn("Failed to update OpenstackServer service...", e);
			return 6;
		}
		catch (Throwable t) {
			// Any other failure, including runtime exceptions from the steps above, is only logged
			// before returning 6.
			log4j.warn("Failed to instantiate openstack client...", t);
			return 6;
		}
		
		return 0;		
	}

	private boolean waitForState(Server server, OSClient os, String desiredState, String jobID) {
		
		String serverId = server.getId();
		
		// The passed-in server object is replaced by a fresh read, so polling starts from the
		// current VM state.
		server = os.compute().servers().get(serverId); // loads extended Additional Attributes
		
		String status = server.getVmState();

		log4j.info("... waiting for server to reach " + desiredState + " state...");
		log4j.info("Initial status: " + status);
		
		// At most 30 polls, 2000 ms apart, which is about 60 seconds of waiting after the first
		// read.
		int retries = 30;
		int count = 1;
		
		RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 2, MSG_SERVER_WAITING_STATE, desiredState);

		while (count <= retries && !status.equalsIgnoreCase(desiredState)) {

			try {
				 
				log4j.trace(count + ": SERVER STATUS: " + status);
				// wait 2 seconds between polls
				Thread.sleep(2000);

				server = os.compute().servers().get(serverId);
				status = server.getVmState();
			
				count++;
			} 
			catch (Exception e) {
			    // Any error during a poll, including an interrupted sleep, ends the loop early;
			    // the result then reflects the last status read.
			    break;
			}
		}		
		log4j.info("Final status: " + status);
		// True only if the last status read exactly equals desiredState; running out of polls
		// gives false.
		return (desiredState != null && desiredState.equals(status));
	}
	
}
