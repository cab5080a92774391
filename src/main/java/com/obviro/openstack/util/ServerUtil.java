/*
 * Runs discovery of a managed resource for an OpenStack server and links the result back to that
 * server's service record. discover works out the server's IP address and the discovery profile of
 * its image. It then runs the discovery task at once, or, when a boot wait is wanted, sleeps on a
 * pool thread first under a child job. Image details come through getProxy, which keeps them in a
 * shared static cache that releaseCache clears per image. Separate methods run bulk discovery of
 * servers, ports and hypervisors through the entity provider and the discovery broker.
 */
package com.obviro.openstack.util;

import RedCell.Config.EquipmentManager;
import RedCell.RCJobUtil;

import com.obviro.common.binder.Factory;
import com.obviro.common.collections.ExpiringMap;
import com.obviro.common.utility.BOMUtil;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.bom.OWBOMNotFoundException;
import com.obviro.core.message.OWMSGQuery;
import com.obviro.mbeans.ProvisionThreadPoolMBean;
import com.obviro.nfv.image.interfaces.ISoftwareImageManager;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.ITaskMgr57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.api.ServiceProperty;
import com.obviro.redcell.service.discovery.api.ISimpleDiscoveryBroker;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.obviro.rest.nfv.api.image.VimImage;
import com.obviro.runtime.IOWBean;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Address;
import org.openstack4j.model.compute.Addresses;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.network.Network;

public class ServerUtil implements IOpenStackDefs {

	private static Logger log4j = Logger.getLogger(ServerUtil.class);
	/**
	 * Shared cache of image lookups keyed by image id, built with a two-minute expiration under
	 * the ACCESSED policy; getProxy fills it, and releaseCache drops one entry so the next lookup
	 * loads the image again.
	 */
	private static Map<String, ImageProxy> imageCache = ExpiringMap.builder().expiration(2, TimeUnit.MINUTES).
			expirationPolicy(ExpiringMap.ExpirationPolicy.ACCESSED).build();


	/**
	 * Same as the five-argument form with wait false, so discovery runs at once on jobId and the
	 * server record is updated afterwards.
	 */
	public static int discover(OSClient<?> osClient, Server server, String ipAddress, String jobId) {
		return discover(osClient, server, ipAddress, jobId, false);
	}


	public static void releaseCache(String imageId) {
		imageCache.remove(imageId);
	}

	
	/**
	 * Finds the EquipmentManager whose IPAddress equals the given address and returns its handle
	 * OID. A null address, no match (logged at info) or any other error (logged at warn) gives
	 * null.
	 */
	public static String getManagedResource(String ipAddress) {
		try {
			if (ipAddress == null)
				return null;
			
			IOWBOMClient bom = Factory.getInstance(IOWBOMClient.class);

			IOWBean equipMgr = 
					BOMUtil.query(EquipmentManager.class.getName(), false).where("IPAddress").eq(ipAddress).result(bom);
			return equipMgr.getHandle().getOID();
		}
		catch(OWBOMNotFoundException nfe) {
			log4j.info("No equipment found for ip address " + ipAddress);
			return null;
		}
		catch(Exception e) {
			log4j.warn("Problem retrieving managed resource oid for ip address " + ipAddress, e);
			return null;
		}
	}

	
	
	/**
	 * Returns 6 without running anything when neither an IP address nor the image's discovery
	 * profile is found; the IP check comes first, so a server missing both reports only the
	 * missing IP.
	 */
	public static int discover(OSClient<?> osClient, Server server, String ipAddress, String jobId, boolean wait) {		
		String imageId = server.getImageId();
		String serverId = server.getId();
		
		String profileOid = getProfileOID(imageId);
		
		// An address passed in by the caller takes precedence; only a null one starts the lookup
		// through the server and the network list.
		if (ipAddress == null)
			ipAddress = findPublicIPAddress(osClient, server);
		
		if (ipAddress == null) {
			RCJobUtil.LogJobStatus(jobId, MSG_CATEGORY, 4, MSG_NO_PUBLIC_IP, server.getName());
			return 6;
		}
		
		if (profileOid == null) {
			RCJobUtil.LogJobStatus(jobId, MSG_CATEGORY, 4, MSG_NO_DISCOVERY_PROFILE, server.getImage().getName());
			return 6;
		}

		
		// With wait and a positive boot wait, DiscoveryThread runs on the provision pool under a
		// new child job. With wait and no boot wait, the task runs at once under a child job.
		// Without wait it runs on jobId itself, and only this path calls updateServer afterwards.
		if (wait) {
			int waitTime = getImageWait(imageId);
			if (waitTime > 0) {

				String discoverJobId = null;
				try {
					discoverJobId = RCJobUtil.createChildJob(jobId, OWMSGQuery.fetchMessage(MSG_CATEGORY, MSG_DISCOVER_MGD_RESOURCE));
					RCJobUtil.LogJobStatus(discoverJobId, MSG_CATEGORY, 3, MSG_SERVER_BOOT_TIME, String.valueOf(waitTime));
					log4j.warn("Waiting " + waitTime + " seconds for server boot/startup processes to complete...");
					DiscoveryThread dt = new DiscoveryThread(profileOid, ipAddress, serverId, discoverJobId, waitTime);
					
					ProvisionThreadPoolMBean pool = ProvisionThreadPoolMBean.getInstance();
					pool.submit(discoverJobId, dt);
					// waitOnJob blocks until the thread finishes, so dt.status read next holds the
					// task result, or 6 if the thread failed before setting it.
					pool.waitOnJob(discoverJobId);
					return dt.status;
				}
				catch(Exception e) {
					log4j.error("Failed to run discovery for " + ipAddress, e);
					// A child job that was created is closed as failed here; if createChildJob
					// itself threw, there is no job to close.
					if (discoverJobId != null)
						RCJobUtil.JobComplete(discoverJobId, false);
					return 6;
				}
			}
			else
				return runDiscoveryTask(profileOid, ipAddress, serverId, 
						RCJobUtil.createChildJob(jobId, OWMSGQuery.fetchMessage(MSG_CATEGORY, MSG_DISCOVER_MGD_RESOURCE)), false);
		}
		else
			return runDiscoveryTask(profileOid, ipAddress, serverId, jobId, true);

	}

	
	/**
	 * Boot wait in seconds from the cached image details; a null id or an image that cannot be
	 * loaded gives 0, which sends discover down the no-wait branch.
	 */
	private static int getImageWait(String imageId) {
		if (imageId == null)
			return 0;

		ImageProxy proxy = getProxy(imageId);
		if (proxy != null)
			return proxy.bootWait;
		else
			return 0;
	}


	/**
	 * Null when the id is null, the image is unknown or the lookup fails, which makes discover
	 * stop with 6.
	 */
	public static String getProfileOID(String imageId) {
		if (imageId == null)
			return null;

		ImageProxy proxy = getProxy(imageId);
		if (proxy != null)
			return proxy.profileOID;
		else
			return null;
	}


	/**
	 * Returns the server's access IP if set, otherwise the first address on a
	 * router-external network, using the network list fetched at time of request.
	 * @param osClient
	 * @param server
	 */
	private static String findPublicIPAddress(OSClient<?> osClient, Server server) {
		
		// IPv4 is checked before IPv6, and an empty string counts as unset.
		String ipAddress = server.getAccessIPv4();
		if (ipAddress != null && !ipAddress.isEmpty())
			return ipAddress;
		
		ipAddress = server.getAccessIPv6();
		if (ipAddress != null && !ipAddress.isEmpty())
			return ipAddress;

		List<? extends Network> networks = osClient.networking().network().list();
		Map<String, Network> networkMap = Maps.newHashMap();
		// Networks are keyed by name because the server's address map is keyed by network name;
		// when two networks share a name, the one listed last wins.
		for(Network network : networks) {
			networkMap.put(network.getName(), network);
		}
		
		Addresses addresses = server.getAddresses();
		if (addresses != null) {
			Set<String> networkNames = addresses.getAddresses().keySet();
			for(String netName : networkNames) {
				Network network = networkMap.get(netName);
				if (network != null) {
					boolean isExternal = network.isRouterExternal();
					if (isExternal) {
						List<? extends Address> list = addresses.getAddresses(netName);
						if (list != null) {
							// Returns the first address of the first router-external network
							// reached; an external network with an empty list falls through to the
							// next network name.
							for(Address addr : list) {
								return addr.getAddr();
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	
	public static void updateServer(String serverId, String ipAddress) {
		
		if (serverId == null)
			return;
		
		// A null result (no equipment or a lookup error) is still written to Managed-Resource
		// below.
		String resourceOid = getManagedResource(ipAddress);
		
		try {
			IAdaptiveServiceMgr57 serviceMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);		
			List<String> oidList = 
					serviceMgr.indexQuery(SERVER_DEFINITION_OID, "Server-Id", serverId);

			// The service is changed only when the Server-Id index gives exactly one OID; no match
			// or several matches leave everything untouched.
			if (oidList != null && oidList.size() == 1) {
				String oid = oidList.get(0);
				IAdaptiveService57 service = serviceMgr.getService(oid);
				service.getAttribute("Manage-VM-as-Resource").setValue(Boolean.TRUE);
				service.getAttribute("Managed-Resource").setValue(resourceOid);			
				((AdaptiveServiceInvObject) service).setServiceProperty(ServiceProperty.RESYNC_MODE, true);
				
				// Only this save persists the attribute changes and the resync flag; a failure at
				// any step is logged and not rethrown.
				IDSObjectMgr57 objMgr = Factory.getInstance(IDSObjectMgr57.class);
				objMgr.saveInvObject((IInvObject54) service);
			}
		}
		catch(Exception e) {
			log4j.warn("Failed to update server with managed-resource link: ", e);
		}
		
	}

	
	
	/**
	 * Discovers the controller's servers and creates services for them.
	 * 
	 * @param os
	 * @param jobId
	 */
	public static void runServerDiscovery(OSClient<?> os, String jobId) {
		try {
			// The controller target and the SERVER entity type tell the broker where the
			// discovered services are created and as what kind; on failure the error is logged and
			// also written to the job status.
			String osTarget = OSClientManager.getControllerTarget(os);

			IOSEntityProvider provider = Factory.getInstance(IOSEntityProvider.class, new Object[] {OSObjectType.SERVER, os});
			List<SimpleDiscoveredService> serviceList = provider.discover();

			ISimpleDiscoveryBroker serviceDiscovery = Factory.getInstance(ISimpleDiscoveryBroker.class);
			serviceDiscovery.createServices(OSObjectType.SERVER.getEntityType(), osTarget, serviceList, jobId);
		}
		catch(Exception e) {
			log4j.error("Failed to discover servers: ", e);
			RCJobUtil.LogJobStatus(jobId, MSG_CATEGORY, 4, MSG_OPERATION_FAILED, e.getMessage());
		}
	}
	

	/**
	 * Discovers the controller's ports and creates services for them.
	 * 
	 * @param os
	 * @param jobId
	 */
	public static void runPortDiscovery(OSClient<?> os, String jobId) {
		try {
			String osTarget = OSClientManager.getControllerTarget(os);

			IOSEntityProvider provider = Factory.getInstance(IOSEntityProvider.class, new Object[] {OSObjectType.PORT, os});
			List<SimpleDiscoveredService> serviceList = provider.discover();

			ISimpleDiscoveryBroker serviceDiscovery = Factory.getInstance(ISimpleDiscoveryBroker.class);
			serviceDiscovery.createServices(OSObjectType.PORT.getEntityType(), osTarget, serviceList, jobId);
		}
		catch(Exception e) {
			// A failure here only prints the stack trace, while runServerDiscovery also writes it
			// to the job status.
			e.printStackTrace();
		}
	}

	

	/**
	 * Discovers the controller's hypervisors and creates services for them.
	 * 
	 * @param os
	 * @param jobId
	 */
	public static void runHypervisorDiscovery(OSClient<?> os, String jobId) {
		try {
			String osTarget = OSClientManager.getControllerTarget(os);

			// Same flow as port discovery, using the HYPERVISOR type.
			IOSEntityProvider provider = Factory.getInstance(IOSEntityProvider.class, new Object[] {OSObjectType.HYPERVISOR, os});
			List<SimpleDiscoveredService> serviceList = provider.discover();

			ISimpleDiscoveryBroker serviceDiscovery = Factory.getInstance(ISimpleDiscoveryBroker.class);
			serviceDiscovery.createServices(OSObjectType.HYPERVISOR.getEntityType(), osTarget, serviceList, jobId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * A cache hit is returned directly; on a miss the image is loaded from the software image
	 * manager and cached. An unknown image or any exception returns null without caching, so the
	 * next call tries again.
	 */
	private static ImageProxy getProxy(String imageId) {
		try {
			ImageProxy proxy = imageCache.get(imageId);
			if (proxy != null)
				return proxy;

			ISoftwareImageManager softwareMgr = Factory.getInstance(ISoftwareImageManager.class);
			VimImage image = softwareMgr.getVimImage(imageId);
			if (image == null)
				return null;

			proxy = new ImageProxy();
			proxy.id = imageId;
			proxy.profileOID = image.getDiscoveryProfileOid();

			try {
				proxy.bootWait = image.getBootWaitTime();
			}
			catch(Exception e) {
				// An image whose boot wait cannot be read gets 60, so a waiting discover sleeps 60
				// seconds before running.
				proxy.bootWait = 60;
			}

			imageCache.put(imageId, proxy);
			return proxy;			
		}
		catch(Exception e) {
			log4j.warn("Failed to retrieve discovery profile from image: ", e);
			return null;
		}
	}



	/**
	 * Creates the discovery task from the profile, passes the IP address in the task's user data
	 * and runs it under jobId. The job counts as successful only when the task returns 0; any
	 * exception completes it as failed and returns 6.
	 */
	private static int runDiscoveryTask(String profileOid, String ipAddress, 
			String serverId, String jobId, final boolean updateServer) {
		try {
			log4j.info("Invoking discovery now...");

			ITaskMgr57 taskMgr = Factory.getInstance(ITaskMgr57.class);
			ITask57 task = 
					taskMgr.createTask("SC", 
							DISCOVERY_TASK_OID, profileOid);
			
			IInvObject54 userData = task.getUserData();
			userData.storeProperty(DISCOVERY_IP_ADDRESS_ATTR_NAME, 
					ipAddress);
			// The user data is set back after the IP is stored, so the task sees the property when
			// it runs.
			task.setUserData(userData);

			int status = task.execute(jobId);

			// The server update runs before the job is completed, so the managed-resource link is
			// saved by the time the job reports done.
			if (updateServer)
				updateServer(serverId, ipAddress);

			RCJobUtil.JobComplete(jobId, status == 0);
			return status;
		}
		catch(Exception e) {
			log4j.error("Failed to execute discovery task for "+ipAddress, e);
			RCJobUtil.JobComplete(jobId, false);
			return 6;
		}
	}


	/**
	 * Per-image cache entry holding the discovery profile OID and the boot wait in seconds.
	 */
	static class ImageProxy {
		String id;
		String profileOID;
		int bootWait = 0;
	}

	
	// Waits for the server to boot, then runs the discovery task
	static class DiscoveryThread implements Runnable {
		
		String profileOid, ipAddress, serverId, jobId;
		int waitTime = 0;
		/**
		 * Starts at 6 and stays there if the sleep or the task call throws; discover reads it
		 * after the pool reports the job finished.
		 */
		int status = 6;
		
		DiscoveryThread(String profileOid, String ipAddress, 
				String serverId, String jobId, int waitTime) {
			this.profileOid = profileOid;
			this.ipAddress = ipAddress;
			this.serverId = serverId;
			this.jobId = jobId;
			this.waitTime = waitTime;
		}

		@Override
		public void run() {
			try {
				// waitTime is in seconds, so 90 sleeps 90000 ms; updateServer is passed as false,
				// so this path does not update the server record.
				Thread.sleep(waitTime * 1000);
				status = runDiscoveryTask(this.profileOid, this.ipAddress, this.serverId, this.jobId, false);
			}
			catch(Exception e) {
				log4j.error("Failed to run discovery for " + ipAddress, e);
				RCJobUtil.JobComplete(jobId, false);
			}
		}
		
	}
	

}
