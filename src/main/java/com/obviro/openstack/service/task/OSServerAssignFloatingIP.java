package com.obviro.openstack.service.task;

import RedCell.RCJobUtil;

import com.obviro.core.bom.IOWBOMClient;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.openstack.util.ServerUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Address;
import org.openstack4j.model.compute.Addresses;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Port;

/**
 * 
 * Task implementation to assign a free floating IP address to an OpenStack Virtual Machine Server
 * on the port of the specified network, once the server is active.
 */
public class OSServerAssignFloatingIP extends RunnableTaskAdapter implements IOpenStackDefs{
	private static final long serialVersionUID = 4940976069570461756L;

	private static Logger log4j = Logger.getLogger(OSServerAssignFloatingIP.class);
	
	//OpenStack client reference
	private OSClient os;
	
	//IOWBOM Task Attribute Tags
	private static final String TASK_DEF_ID_PREFIX ="TASKDEF-1420519209174_";
	
	private static final String UD_ATTR_CTRLR_SVC_OID = TASK_DEF_ID_PREFIX + "OS-Controller-Service-OID";
	
	private static final String UD_ATTR_SERVER_ID = TASK_DEF_ID_PREFIX + "OS-Server-Id";
	private static final String UD_ATTR_EXT_NW_ID = TASK_DEF_ID_PREFIX + "OS-External-Network-Id";
	
	private static final String UD_ATTR_IS_MGD_RESOURCE = TASK_DEF_ID_PREFIX + "Manage-VM-Resource";
	
	private static final String UD_ATTR_FLOATING_IP = TASK_DEF_ID_PREFIX + "OS-Floating-IP";
	private static final String UD_ATTR_MGD_RESOURCE_OID = TASK_DEF_ID_PREFIX + "Resource-OID";
	
	/**
	 * Waits for the server to leave the building state, then associates a free tenant floating IP
	 * with the server's port on the external network and stores that IP. For managed resources it
	 * also discovers the VM and stores its resource OID. Returns 0 on success and 6 on failure.
	 */
	public int execute(ITask57 task, String jobID, IOWBOMClient bom) throws Exception {
		IInvObject70 userData = (IInvObject70)task.getUserData();
		String serverId = (String) userData.readProperty(UD_ATTR_SERVER_ID);
		
		String osCtrlrSvcOID = (String) userData.readProperty(UD_ATTR_CTRLR_SVC_OID);
		String extNetworkId = (String) userData.readProperty(UD_ATTR_EXT_NW_ID);
		
		// The cast unboxes a Boolean, so a missing Manage-VM-Resource property throws
		// NullPointerException here. This happens before the try block and escapes execute instead
		// of returning 6.
		boolean isManagedResource = (Boolean) userData.readProperty(UD_ATTR_IS_MGD_RESOURCE);

		String url = "";
		log4j.warn("Controller Service OID provided is: " + osCtrlrSvcOID);
		try{
			//get an os client instance based on the service OID of it's	
			os = OSUtil.getOSClient(osCtrlrSvcOID);
			if (os == null){
				log4j.warn("Failed to establish os client connection");
				RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, url);
				return 6;
			}			
			
			// url is set only once a client exists, so the no-client status above always carries
			// an empty string.
			url = os.getEndpoint();
			//get the server for the ID
			Server server = os.compute().servers().get(serverId);
			
			
			if (log4j.isDebugEnabled())
				log4j.debug("Task's input Server ID is set to: (" + serverId + ").");
			
			//get the virtual machine's information from the openstack controller
			//LOG:  10 - virtual machine is in BUILDING status on hypervisor
			RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 2, MSG_SERVER_BOOT_WAITING);

			String status = server.getVmState();
			//wait until the machine boots into an ACTIVE status	
			int retries = 30;
			// Polls at most 30 times, 2 seconds apart, for about 60 seconds in all. A null status
			// counts as still building. Any exception while polling ends the wait, and the status
			// last read is judged below.
			int count = 1;
			while (count <= retries && (status == null || status.equalsIgnoreCase("building"))){
				try{
					log4j.info("SERVER STATUS: " + status);
					Thread.sleep(2000);
					
					//get the server for the ID
					server = os.compute().servers().get(serverId);
					status = server.getVmState();
					count++;
				}catch(Exception e){
					break;
				}
			} // while loop

			
			if (status != null){
				// This is an exact lowercase match, unlike the case-insensitive "building" test.
				// Any other value fails the task, including a server still building after the
				// retries run out.
				if (status.equals("active")){
					
					//pull the assigned IP addresses
					//NOTE:  only the first address entry is used as the fixed IP
					List<String> ipAddressList = getIPAddressList(server, jobID);

					// Only the first collected address is reported as the fixed IP. It is null
					// when the server has no addresses.
					String fixedIp = ipAddressList.isEmpty() ? null : ipAddressList.get(0);
					RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 2, MSG_PRIVATE_IP_ASSIGNED, fixedIp);
					
					boolean assignIP = true;
					
					String floatingIP = null;
					if (assignIP){
						// Returns null when no free IP exists, when the association returns null
						// or when any call fails. The server is then fetched again so discovery
						// below sees its current attributes.
						String ipAddress = assignFloatingIp(server, jobID, extNetworkId);
						
						//get the update server instance representing all of it's current attributes
						server = os.compute().servers().get(serverId);
						floatingIP = ipAddress;
					}
					
					if (floatingIP == null){
						RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_PUBLIC_IP);
						return 6;
					} else {
						userData.storeProperty(UD_ATTR_FLOATING_IP, floatingIP);
						//discover this VM (let's not mis nodes)
						if (isManagedResource){
							ServerUtil.discover(os, server, floatingIP, jobID, true);
							
							// The managed resource is looked up by the floating IP just assigned,
							// after discovery has run for it.
							String oid = ServerUtil.getManagedResource(floatingIP);
							log4j.warn("Setting Discovered REsource's OID to: " + oid);
							userData.storeProperty(UD_ATTR_MGD_RESOURCE_OID, oid);//set the node's resource OID
						}
					}						
				}else{
					//LOG:  5 - Server boot did not reach active status
					log4j.warn("Server boot did not reach active status: " + status);
					RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_SERVER_ERROR);
					return 6;
				}// if is ACTIVE Status
			}else{
				RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_SERVER_ERROR);
				return 6;
			}//if status not null
								
			
		}catch (Throwable t){
			//If we get here, something went wrong while calling the OpenStack endpoint
			log4j.warn("Failed to instantiate openstack client...", t);			
			RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, url);
			return 6;
		}

			
		//return success!
		return 0;
	} //method

	
	
	/**
	 * Retrieves a list of ip addresses (most likely only one) assigned to the specified VM
	 * @param server
	 * @return
	 */
	private List<String> getIPAddressList(Server server, String jobID){
		// Collects every address under every network key. On a parse error it returns whatever was
		// gathered so far, so the result is never null.
		List<String> ipAddressList = Lists.newArrayList();
		
		try{
						
			Addresses addresses = server.getAddresses();
			if (addresses != null){
				log4j.info("ADDRESSES: " + addresses.toString());
				
				Set<String> keys = addresses.getAddresses().keySet();
				for (String key : keys){
					log4j.info("--> address type: " + key);
					log4j.info("list: " + addresses.getAddresses(key));
					
					List<? extends Address> list = addresses.getAddresses(key);
					if (list != null){
						for (Address addr : list){
							String ipAddress = addr.getAddr();
							ipAddressList.add(ipAddress);
						}
					}
				}
			} // if addresses is not null
			
								
		}catch (Exception e){
			log4j.warn("Error parsing address list...", e);
			return ipAddressList;
		}
		return ipAddressList;
		
	}//method
	
	private String assignFloatingIp(Server server, String jobID, String extNetworkId){
		
		String ip = assignNeutronFloatingIP(server, jobID, extNetworkId);
		
		return ip;
	}
	
	private String assignNeutronFloatingIP(Server server, String jobID, String extNetworkId){
		try{
			String ipAddress = null;
			

			// The chosen port is the first whose device ID is this server and whose network ID
			// equals extNetworkId. If none matches, portId stays null.
			String serverId = server.getId();
			String tenantId = server.getTenantId();
			
			//find the server's port on the given network
			List<? extends Port> ports = os.networking().port().list();
			String portId = null;
				for (Port port : ports){
					if(serverId.equals(port.getDeviceId())){
						log4j.info("Port being examined: "
								+ port.toString());
						
						String portNWID = port.getNetworkId();
						if(portNWID.equals(extNetworkId)) {
							portId = port.getId();
							log4j.info("The port selected for network: " + portNWID + " for floatingIP assignment " + port.toString());
							break;
						}
					}
				} // get port loop
			
			
			List<? extends NetFloatingIP> floatingIpList = os.networking().floatingip().list();
			for (NetFloatingIP floatingIp : floatingIpList){
				if (tenantId.equals(floatingIp.getTenantId())){
					// Only IPs of the server's tenant are considered. An IP counts as free only
					// when it has neither a port nor a fixed address.
					boolean isFree = (floatingIp.getPortId() == null && floatingIp.getFixedIpAddress() == null);
					if (isFree){
						log4j.info("Floating IP: " + floatingIp.toString());
						log4j.info(".... found free ip address: " + floatingIp.getFloatingIpAddress());
						
						//allocate the floating api to the port on this server
						NetFloatingIP response = 
								os.networking().floatingip().associateToPort(floatingIp.getId(), portId);
						
						
						// The first free IP decides the result. A null response ends the search
						// without trying other free IPs.
						if (response != null){
							log4j.info("RESPONSE FLOATING IP: " + response.toString());
							

							RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 2, MSG_FLOATING_IP_ASSIGNED, response.getFloatingIpAddress());
							ipAddress = response.getFloatingIpAddress();
							break;							
						}else{
							log4j.warn("FLOATING IP RESPONSE NULL!!!!!");						
							break;
						}
					}
				}
			} //get floating ips loop
					
			return ipAddress;
		}catch (Exception e){
			// Any exception yields null, which execute reports as MSG_NO_PUBLIC_IP.
			log4j.warn("Failed to assign floating ip to vm: " , e);
			return null;
		}		
	}
	
	
	
	
}
