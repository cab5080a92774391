/*
 * Creates, updates, deletes and discovers OpenStack compute servers, translating between a
 * string-keyed data map and openstack4j server objects. create and update call buildObject to get
 * a boot request or a freshly fetched server, act on the cloud, then call getDataMap so the same
 * map comes back filled with server attributes. State changes are tracked by polling: each check
 * sleeps 2 seconds and re-fetches the server, up to 30 times. Floating IPs are attached through
 * the networking API by finding the ports whose device id equals the server id, and discovery
 * helpers in ServerUtil are run after boots, resizes and deletes.
 */
package com.obviro.openstack.service.provider;

import RedCell.RCJobUtil;

import com.obviro.common.binder.Factory;
import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.ServerUtil;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.compute.Address;
import org.openstack4j.model.compute.Addresses;
import org.openstack4j.model.compute.FloatingIP;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.compute.ServerCreate;
import org.openstack4j.model.compute.builder.ServerCreateBuilder;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Port;

/**
 * Each method queries the cloud through os when called; no server objects are kept between calls.
 */
public class ServerProvider extends AbstractProvider implements IOSEntityProvider {
	private static Logger log4j = Logger.getLogger(ServerProvider.class);

	@Inject
	public ServerProvider(OSClient os) 
	{
		super(os);
	}

	@Override
	public void create(Map<String, Object> dataMap) throws Exception
	{
		// For CREATE, buildObject returns the built ServerCreate, with the availability zone
		// prefixed and personality files attached there.
		ServerCreate instance = (ServerCreate)buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);

		Server server = os.compute().servers().boot(instance);  // SERVER CREATE
		String serverId = server.getId();
		
		// Wait for Server to Boot Up and reach ACTIVE State
		RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 2, MSG_SERVER_BOOT_WAITING);
		// A null state or "building" keeps polling; count starts at 1, so at most 30 re-fetches
		// (about 60 seconds) happen before the loop gives up with whatever state was last seen.
		String status = server.getVmState();
		int retries = 30;
		int count = 1;
		while (count <= retries && (status == null || status.equalsIgnoreCase("building")))
		{
			try
			{
				log4j.info("SERVER STATUS: " + status);
				Thread.sleep(2000);
				
				server = os.compute().servers().get(serverId);                     //SERVER GET
				status = server.getVmState();
				count++;
			} catch (Exception ex)
			{
				throw ex;
			}
		}
		
		// A null state after polling skips both branches, so nothing is deleted and the map is
		// filled from the last fetched server.
		if (status != null)
		{
			// At this point, the server should be in ACTIVE or ERROR status (or still building after the retries) to continue
			if (status.equals("active"))
			{
				List<String> ipAddressList = getIPAddressList(server);
				// The first address comes from the first network key of the address map, and
				// fixedIp is null when the server has no addresses yet.
				String fixedIp = ipAddressList.isEmpty() ? null : ipAddressList.get(0);
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 2, MSG_PRIVATE_IP_ASSIGNED, fixedIp);
				
				// Assign a Floating IP Address if Required
				boolean assignIP = (dataMap.get("Assign-Floating-IP") != null)? ((Boolean)dataMap.get("Assign-Floating-IP")).booleanValue() : false;
				String floatingIpAddress = null;
				if (assignIP)
				{
					String ipAddress = assignFloatingIp(server);                                    //FLOATING IP CREATE
					dataMap.put("Floating-IP-Address", ipAddress);
					// Re-fetched so the later discovery and getDataMap see the newly attached
					// floating address; ipAddress may be null if no free floating IP could be
					// associated.
					server = os.compute().servers().get(serverId);									//SERVER GET
					floatingIpAddress = ipAddress;
				}
				
				// Register the Server as a Managed Resource if Required
				boolean manageResource = (dataMap.get("Manage-VM-as-Resource") != null)? ((Boolean)dataMap.get("Manage-VM-as-Resource")).booleanValue() : false;
				if (manageResource)
				{
					// Discovery and the resource lookup are keyed by the floating address, which
					// is null when none was assigned in this call.
					ServerUtil.discover(os, server, floatingIpAddress, jobID, true);
					String oid = ServerUtil.getManagedResource(floatingIpAddress);
					dataMap.put("Managed-Resource", oid);
				}
				
				// Add Service to Cache
				OSCache.addUUIDEntry(server.getId(), (String)dataMap.get("Service"));
				
				// Run Network-Link Discovery Immediately After Server Boot
				ServerUtil.runPortDiscovery(os, jobID);

				// Run Hypervisor Discovery Immediately After Server Boot
				ServerUtil.runHypervisorDiscovery(os, jobID);
			} 
			else
			{
				log4j.warn("Server boot did not reach active status: " + status);
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_SERVER_ERROR);
				
				// The server is deleted here, but getDataMap below still runs on the last fetched
				// object, so the map reports that pre-delete state.
				os.compute().servers().delete(serverId);  //Delete Errored Server                                        ///SERVER DELETE
			}
		}
		
		getDataMap(server, dataMap);
	}

	@Override
	public void update(Map<String, Object> dataMap) 
	{
		// For UPDATE, buildObject fetches the current server by "Server-Id"; the other map fields
		// are only read here.
		Server server = (Server)buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
		String serverId = server.getId();
		
		// RESIZE CHECK
		String oldFlavor = server.getFlavor().getId();
		String flavorId = (String)dataMap.get("Flavor-Id");
		
		// A resize happens only when the server's flavor id differs from the requested
		// "Flavor-Id", e.g. current "2" and requested "3" resizes to "3".
		if (oldFlavor != null && !oldFlavor.equals(flavorId))
		{
			log4j.warn("RESIZING SERVER! Old Flavor " + server.getFlavor().getName());
			log4j.warn("                 New Flavor " + (String)dataMap.get("Flavor"));
			try 
			{
				ActionResponse response = os.compute().servers().resize(serverId, flavorId);    ///SERVER RESIZE
				log4j.info("RESIZE Response: " + response.toString());		
				// Success is detected by searching the response's string form for "success=true"
				// rather than by a field.
				boolean success = response.toString().indexOf("success=true") != -1;
				
				if (success)
				{
					// The resize is confirmed only after the server reaches "resized"; hypervisor
					// discovery below runs whether or not the confirm happened.
					boolean isResized = waitForState(server, "resized");
					if (isResized)
					{
						log4j.info("sending confirm message...");
						response = os.compute().servers().confirmResize(server.getId());         ///SERVER CONFIRM RESIZE
						log4j.info("CONFIRM Response: " + response.toString());
						waitForState(server, "active");
					}
					
					// Flag for Discovery on Hypervisor (Proxy/Compute Nodes) which are used to host VMs
					ServerUtil.runHypervisorDiscovery(os, jobID);
				} 
				else
				{
					log4j.warn("Server Resize Error: " + response.toString());
				}
			} catch (Exception ex)
			{
				// Resize failures are logged and swallowed so the floating IP step and getDataMap
				// still run.
				log4j.error("resize response error: " + ex.getMessage());
			}
		}
		
		// Re-fetched so the post-resize flavor and state reach getDataMap.
		server = os.compute().servers().get(serverId);       
		
		// FLOATING IP CHECK
		boolean assignIP = (dataMap.get("Assign-Floating-IP") != null)? ((Boolean)dataMap.get("Assign-Floating-IP")).booleanValue() : false;
		String floatingIp = (String)dataMap.get("Floating-IP-Address");
		// An address is assigned only when requested and none is recorded yet, so repeated updates
		// do not attach a second floating IP.
		if (assignIP && floatingIp == null)
		{
			String ipAddress = assignFloatingIp(server);    //Assign A Floating IP
			dataMap.put("Floating-IP-Address", ipAddress);
		}
		
		getDataMap(server, dataMap);
	}

	@Override
	public void delete(Map<String, Object> dataMap) 
	{
		String serverId = (String)dataMap.get("Server-Id");
		
		// Ports bound to the server can go away when it is deleted, so they are listed first to
		// find the services to clean up afterwards.
		List<? extends Port> portList = os.networking().port().list();  //Save List of Current Ports Before Deleting the Server
		os.compute().servers().delete(serverId);              //SERVER DELETE!
		
		// Clean up Managed Resource
		String resourceId = (String)dataMap.get("Managed-Resource");
		// Inventory cleanup failures are only logged, so port service cleanup and hypervisor
		// discovery still run.
		if (resourceId != null && !resourceId.isEmpty())
		{
			try
			{
				IDSObjectMgr57 dsi = Factory.getInstance(IDSObjectMgr57.class);
				dsi.deleteInvObject("EquipmentManager", resourceId);
			} catch (Exception ex)
			{
				log4j.warn("Failed to delete resource for server...", ex);
			}
		}
		
		// Clean up the port services that belonged to this server
		IServiceMgr57 serviceMgr = Factory.getInstance(IServiceMgr57.class);
		for (Port port : portList)
		{
			if (serverId.equals(port.getDeviceId()))    //One Port of Server will have this Service ID Associated to It
			{
				// The cache maps a port UUID to its service id; ports with no cached entry are
				// skipped.
				String portServiceId = OSCache.resolveUUID(port.getId());
				if (portServiceId != null)
				{
					try {
						serviceMgr.cleanService(portServiceId, jobID);
					} catch (Exception ex){
						log4j.warn("Failed to clean up port service " + portServiceId, ex);
					}
				}
			}
		}
		
		// Flag for Discovery on Hypervisor (Proxy/Compute Nodes) which are used to host VMs
		ServerUtil.runHypervisorDiscovery(os, jobID);
	}

	@Override
	public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap)
	{
		// Callers pass a Server; create and update pass the last fetched or booted server,
		// discover passes each listed one.
		Server server = (Server)entity;
		dataMap.put("Tenant-Id", server.getTenantId());
		dataMap.put("Instance-Name", server.getName());
		dataMap.put("Host", server.getHost());
		// Ids are written even when null; names below are written only when the expanded flavor or
		// image object is present.
		dataMap.put("Flavor-Id", server.getFlavorId());
		dataMap.put("Image-Id", server.getImageId());
		
		if (server.getFlavor() != null)
			dataMap.put("Flavor", server.getFlavor().getName());
		
		if (server.getImage() != null)
			dataMap.put("Image", server.getImage().getName());
		
		dataMap.put("Accessible-IPv4-Address", server.getAccessIPv4());
		dataMap.put("Accessible-IPv6-Address", server.getAccessIPv6());
		dataMap.put("Availability-Zone", server.getAvailabilityZone());
		dataMap.put("Created", server.getCreated());
		dataMap.put("Modified", server.getUpdated());
		dataMap.put("Launched", server.getLaunchedAt());
		dataMap.put("Task", server.getTaskState());
		dataMap.put("Power-State", server.getPowerState());
		dataMap.put("Server-Id", server.getId());
		dataMap.put("Server-Status", server.getVmState());
		dataMap.put("Admin-Password", server.getAdminPass());
		dataMap.put("IP-Address-List", getIPAddressList(server));
		dataMap.put("Selected-Networks", getNetworks(server));
		
		// A "Project" already in the map is kept; otherwise it is resolved from the tenant id
		// through OSCache and left unset when the server has no tenant.
		String project = (String)dataMap.get("Project");
		if (project == null)
		{
			String tenantId = server.getTenantId();
			if (tenantId != null)
			{
				project = OSCache.resolveTenantId(os, tenantId);           //TENANT MAP
				dataMap.put("Project", project);
			} else
			{
				log4j.info("Tenant became null for server: " + server.getName());
			}
		}
		
		return dataMap;
	}

	@Override
	public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap)
	{
		switch (operation)
		{
			case CREATE:
				String zone = (String)dataMap.get("Availability-Zone");
				// A bare host such as "host1" becomes "nova:host1", giving the zone:host form;
				// values already starting with "nova" are passed unchanged.
				if (zone != null && !zone.startsWith("nova"))
					zone = "nova:" + zone;
				
				ServerCreateBuilder builder = Builders.server()
						.name((String)dataMap.get("Instance-Name"))
						.flavor((String)dataMap.get("Flavor-Id"))
						.image((String)dataMap.get("Image-Id"))
						.availabilityZone(zone)
						.networks((List<String>)dataMap.get("Network-Id-List"));
				
				// Add Personalities
				List<String> personalityList = (List<String>)dataMap.get("Personality-Scripts");
				if (personalityList != null && !personalityList.isEmpty())
				{
					for (String personality : personalityList)
					{
						// The path is a run of non-whitespace characters; entries that don't match
						// are skipped without error.
						Pattern p = Pattern.compile("FILE-PATH:(\\S+)=CONTENTS:");
						Matcher m = p.matcher(personality);
						if (m.find())
						{
							String path = m.group(1);
							// Contents are everything after the first "=CONTENTS:", so they may
							// hold spaces and newlines.
							String contents = personality.substring(personality.indexOf("=CONTENTS:") + "=CONTENTS:".length());
							builder.addPersonality(path, contents);
						}
					}	
				}
				
				return builder.build();
				
			case UPDATE:
				// The map holds only the id at this point; the fetched server carries the current
				// flavor used by the resize check.
				Server server = os.compute().servers().get((String)dataMap.get("Server-Id"));    //GET UPDATED SERVER (AFTER RESIZE) RE-CHECK FOR FLAVOR CHANGES
				return server;
				
			default:
				// DELETE and any other operation yield null.
				return null;
		}
	}
	
	@Override
	public List<SimpleDiscoveredService> discover() throws Exception
	{
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		
		try
		{
			List<? extends Server> serverlist = os.compute().servers().list();   //GET SERVER LIST
			// Floating IPs come from the compute API and are indexed by instance id; unassociated
			// ones are skipped, and if two point at one instance the later one wins.
			List<? extends FloatingIP> floatingIpList = os.compute().floatingIps().list();   //GET FLOATING IP LIST
			Map<String,String> ipMap = Maps.newHashMap();

			for (FloatingIP fip : floatingIpList)
			{
				if (fip.getInstanceId() != null)
					ipMap.put(fip.getInstanceId(), fip.getFloatingIpAddress());
			}
			
			for (Server server : serverlist)
			{
				log4j.info("Discovered Server: " + server.toString());
				
				Map<String, Object> dataMap = Maps.newHashMap();
				getDataMap(server, dataMap);
				
				// Pair Floating IPs
				String floatingIpAddress = ipMap.get(server.getId());
				dataMap.put("Floating-IP-Address", floatingIpAddress);
				
				// Look up Managed Resource for the Server
				String equipmentOid = ServerUtil.getManagedResource(floatingIpAddress);
				if (equipmentOid != null)
				{
					dataMap.put("Manage-VM-as-Resource", true);
					dataMap.put("Managed-Resource", equipmentOid);
				}
				
				SimpleDiscoveredService service = new SimpleDiscoveredService();
				service.setEntityType(OSObjectType.SERVER.getEntityType());
				service.setDataMap(dataMap);
				serviceList.add(service);
			}
		} catch (Exception ex)
		{
			throw ex;
		}

		return serviceList;
	}

	@Override
	public List<String> getNameList()
	{
		// Names are added in list order and duplicates are kept.
		List<String> nameList = Lists.newArrayList();
		List<? extends Server> serverlist = os.compute().servers().list();   //GET SERVER LIST
		
		for (Server server : serverlist)
		{
			nameList.add(server.getName());
		}
		return nameList;
	}

	@Override
	public Map<String,String> getIdNameMap() {
		// Keyed by server id, so servers sharing a name still get separate entries.
		Map<String,String> nameMap = Maps.newHashMap();
		List<? extends Server> serverlist = os.compute().servers().list();   //GET SERVER LIST
		
		for (Server server : serverlist)
		{
			nameMap.put(server.getId(), server.getName());
		}
		return nameMap;
	}

	private List<String> getNetworks(Server server)
	{
		List<String> networkList = Lists.newArrayList();
		Addresses addresses = server.getAddresses();
		if (addresses != null)
		{
			// Network names are the keys of the address map, in that map's iteration order.
			Set<String> networks = addresses.getAddresses().keySet();
			for (String name: networks)
			{
				networkList.add(name);
			}
		}
		return networkList;
	}

	private List<String> getIPAddressList(Server server)
	{
		List<String> ipAddressList = Lists.newArrayList();

		// Any parse error is logged and the addresses collected so far are returned, possibly an
		// empty list, so create's isEmpty check still works.
		try
		{
			Addresses addresses = server.getAddresses();  //GET ADDRESS LIST
			
			if (addresses != null)
			{
				log4j.info("ADDRESSES: " + addresses.toString());
				Set<String> keys = addresses.getAddresses().keySet();
				for (String key : keys)
				{
					log4j.info("--> address type: " + key);
					log4j.info("list: " + addresses.getAddresses(key));
					
					List<? extends Address> list = addresses.getAddresses(key);
					if (list != null)
					{
						for (Address addr : list)
						{
							String ipAddress = addr.getAddr();
							ipAddressList.add(ipAddress);
						}
					}
				}
			}
		} catch (Exception ex)
		{
			log4j.warn("Error parsing address list...", ex);
		}
		
		return ipAddressList;
	}
	
	private String assignFloatingIp(Server server)
	{
		// Floating IPs are assigned through neutron
		String ip = assignNeutronFloatingIP(server);
		
		return ip;
	}
	
	private String assignNeutronFloatingIP(Server server)
	{
		try
		{
			// A null tenant id makes the equals check below throw, and the catch then returns
			// null.
			String serverId = server.getId();
			String tenantId = server.getTenantId();
			
			// Get Server Port List
			List<? extends Port> ports = os.networking().port().list();     //GET LIST OF ALL PORTS
			String portId = null;
			List<String> portIds = Lists.newArrayList();
			// Every port of the server is collected, so a server with several NICs has several
			// candidates; portId ends as the last one found.
			for (Port port : ports)
			{
				if (serverId.equals(port.getDeviceId()))
				{
					portId = port.getId();
					portIds.add(portId);
				}
			}
			
			// Get Floating IP List
			List<? extends NetFloatingIP> floatingIpList = os.networking().floatingip().list();   //GETS FLOATING IP LIST

			// Process Floating IPs
			String ipAddress = null;
			for (NetFloatingIP floatingIp : floatingIpList)
			{
				if (tenantId.equals(floatingIp.getTenantId()))
				{
					// IP Address is Available?
					boolean isFree = (floatingIp.getPortId() == null && floatingIp.getFixedIpAddress() == null);
					if (isFree)
					{
						log4j.info("Floating IP: " + floatingIp.toString());
						log4j.info(".... found free ip address: " + floatingIp.getFloatingIpAddress());
						
						//Try Assign to All Available Ports if it's the Wrong Network/Subnet
						NetFloatingIP response = null;
						Iterator<String> portIterator = portIds.iterator();
						
						// Ports are tried in order until associateToPort returns non-null; a null
						// response is treated as the IP being on the wrong network for that port.
						while (response == null && portIterator.hasNext())
						{
							log4j.info("... trying to assign floating ip " + floatingIp.getFloatingIpAddress() + " to port " + portId);
							portId = portIterator.next();
							
							response = os.networking().floatingip().associateToPort(floatingIp.getId(), portId);   //ASSOCIATE PORT RESPONSE
							
							if (response == null)
							{
								log4j.info("... wrong port, trying a different port...");
							}	
						}
						
						if (response != null)
						{
							log4j.info("RESPONSE FLOATING IP: " + response.toString());
							RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 2, MSG_FLOATING_IP_ASSIGNED, response.getFloatingIpAddress());
							ipAddress = response.getFloatingIpAddress();
							// The first successful association ends the search; if a free IP fails
							// on all ports, the next free IP is tried.
							break;
						} else
						{
							log4j.warn("----> FAILED TO ASSIGN FLOATING IP... no response from OS Controller!!!!");
						}
					}
				}
			}
			// Null when no free IP exists in the tenant or no association succeeded.
			return ipAddress;
		} catch (Exception ex)
		{
			log4j.warn("Failed to assign floating ip to vm: ", ex);
			return null;
		}
	}

	// Assigns a nova (compute) floating IP to the server; currently unused
	private void assignComputeFloatingIP(Server server)
	{
		List<String> ipAddressList = getIPAddressList(server);
		String fixedIp = ipAddressList.get(0);
		log4j.info("... fixed ip address: " + fixedIp);
		
		List<? extends FloatingIP> floatList = os.compute().floatingIps().list();
		for (FloatingIP floatingIp : floatList)
		{
			log4j.info("Tenant floater: " + floatingIp.toString());
			String instanceId = floatingIp.getInstanceId();
			// An IP counts as unassigned when its instance id is null or the literal "none", and
			// the first such IP is attached to the server's first fixed address.
			if (instanceId == null || instanceId.equals("none"))
			{
				log4j.info("... floating ip address: " + floatingIp.getFloatingIpAddress());
				os.compute().floatingIps().addFloatingIP(server, fixedIp, floatingIp.getFloatingIpAddress());
				break;
			}
		}
	}
	
	private boolean waitForState(Server server, String desiredState)
	{
		String serverId = server.getId();
		// The server is re-fetched before the first check, so a stale object passed by the caller
		// does not end the wait early.
		server = os.compute().servers().get(serverId);
		
		String status = server.getVmState();
		log4j.info("... waiting for server to reach " + desiredState + " state...");
		log4j.info("Initial status: " + status);
		int retries = 30;
		int count = 1;
		
		RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 2, MSG_SERVER_WAITING_STATE, desiredState);
		// The loop stops on a case-insensitive match or after 30 re-fetches, about 60 seconds.
		while (count <= retries && !status.equalsIgnoreCase(desiredState))
		{
			try
			{
				log4j.info(count + ": SERVER STATUS: " + status);
				Thread.sleep(2000);
				server = os.compute().servers().get(serverId);
				status = server.getVmState();
				count++;
			} catch (Exception ex)
			{
				// An interrupted sleep or failed fetch ends the wait early, and the state seen so
				// far decides the result.
				break;
			}
		}
		
		// True only when the final state equals desiredState exactly; a timeout or early exit
		// returns false.
		return (desiredState != null && desiredState.equals(status));
	}
}
