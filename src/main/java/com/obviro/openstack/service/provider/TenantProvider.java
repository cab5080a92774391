/*
 * Manages OpenStack identity v2 tenants and their networking footprint for the discovery and
 * service layer. Each CRUD method first turns the incoming data map into a tenant entity with
 * buildObject, then works through the injected client. Last, it writes the result back into the
 * same map with getDataMap, so callers read outputs from the map they passed in. Create and update
 * also top up the tenant's floating IPs to the requested count through a short-lived tenant-scoped
 * client. Discovery and the name lookups only work when the client is a v2 client.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSUtil;
import com.obviro.openstack.util.TenantOverrideUtil;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.compute.QuotaSet;
import org.openstack4j.model.identity.v2.Role;
import org.openstack4j.model.identity.v2.Tenant;
import org.openstack4j.model.identity.v2.builder.TenantBuilder;
import org.openstack4j.model.network.IP;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.Router;
import org.openstack4j.model.network.SecurityGroup;
import org.openstack4j.model.network.SecurityGroupRule;
import org.openstack4j.model.network.Subnet;

/**
 * Tenant provider. Several methods reassign or destroy the inherited client field, so the state of
 * the shared client depends on which calls ran before.
 */
@Named
public class TenantProvider extends AbstractProvider implements IOSEntityProvider {

	private static Logger log4j = Logger.getLogger(TenantProvider.class);
	
	@Inject
	public TenantProvider(OSClient os) {
		super(os);
	}

	@Override
	public void create(Map<String, Object> dataMap) throws Exception {
		// CREATE builds the entity without an id. Name, description and enabled flag come from the
		// map.
		Tenant tenant = (Tenant) buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);

		// Verbose transaction logging is switched on for tenant creation and role grants, and
		// switched off again after the admin switch.
		OSUtil.verboseTransaction(true);
		TenantOverrideUtil tenantUtil = new TenantOverrideUtil(os);
		
		tenant = tenantUtil.create(tenant);
		
		String tenantId = tenant.getId();
		// The id of the user the current v2 client is authenticated as. That user gets both roles
		// below.
		String userId = ((OSClient.OSClientV2) os).getAccess().getUser().getId();
		
		// add member user
		Role role = tenantUtil.getRole("Member");
		// Each grant depends on a role with that exact name existing. A missing role is skipped
		// without error.
		if (role != null) {
			tenantUtil.addUserRole(tenantId, userId, role.getId());
		}
		
		// add admin user
		role = tenantUtil.getRole("admin");
		if (role != null) {
			tenantUtil.addUserRole(tenantId, userId, role.getId());
		}
		
		// switch to admin context
		os = OSUtil.getOSClient(jobID, OSClientManager.getControllerTarget(os), ADMIN_CONTEXT);
		OSUtil.verboseTransaction(false);
		
		// Runs after the admin switch, so the controller-wide floating IP and network listing is
		// done with the admin client.
		updateFloatingIPCount(tenant.getId(), dataMap);
		
		// look up the new tenant's security groups
		try {
			String target = OSClientManager.getControllerTarget(os);
			// A client scoped to the new tenant by name. Security groups are listed as that tenant
			// sees them.
			OSClient tenantOS = OSUtil.getOSClient(jobID, target, tenant.getName());		
			
			List<? extends SecurityGroup> groupList = tenantOS.networking().securitygroup().list();
			
			// find 'default' group
			String defaultGroupId = null;
			// Matches the name case-insensitively. If several groups match, the last one in the
			// list wins.
			for (SecurityGroup group : groupList) {
				if (group.getName().equalsIgnoreCase("default")) {
					defaultGroupId = group.getId();
				}
			}
			OSClientManager.destroyClient(tenantOS);
		}
		catch (Exception e) {
			log4j.warn("Failure syncing security groups/rules...", e);
		}

		// Copies the created tenant, including its id, back into the caller's map.
		getDataMap(tenant, dataMap);
	}

	@Override
	public void update(Map<String, Object> dataMap) throws Exception {
		
		Tenant tenant = (Tenant) buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
		
		OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
		// The id comes from the map's Tenant-Id through buildObject. The returned tenant is what
		// gets written back.
		tenant = os2.identity().tenants().update(tenant);
				
		// Runs on every update, so raising Floating-IPs-Allocated allocates the difference.
		// Lowering it releases nothing.
		updateFloatingIPCount(tenant.getId(), dataMap);
		
		getDataMap(tenant, dataMap);
	}

	@Override
	public void delete(Map<String, Object> dataMap) throws Exception {
		OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
		
		Tenant tenant = (Tenant) buildObject(IOpenStackDefs.CrudOperation.DELETE, dataMap);
		
		String tenantId = tenant.getId();
		
		// get all ports, subnets, networks and routers		
		List<? extends Port> ports = os.networking().port().list();
		List<? extends Subnet> subnetList = os.networking().subnet().list();
		List<? extends Network> networkList = os.networking().network().list();
		List<? extends Router> routerList = os.networking().router().list();
		
		// The identity tenant is deleted first. Its subnets, networks and routers are removed
		// afterwards, in that order.
		ActionResponse tResponse = os2.identity().tenants().delete(tenant.getId());
		log4j.info("DELETE TENANT: " + tResponse.toString());
		
		for (Subnet subnet : subnetList) {
			String id = subnet.getTenantId();
			if (tenantId.equals(id)) {
				String subnetId = subnet.getId();
				String routerId = null;
				String portId = null;
				// Every port is scanned for fixed IPs on this subnet, whichever tenant owns the
				// port. A port with such an IP counts as a router interface for the detach call.
				for (Port port : ports) {
					boolean needsUpdate = false;
					// Iterates over a copy of the fixed IP collection while the port variable is
					// rebuilt inside the loop.
					Set<IP> ipSet = new HashSet<IP>(port.getFixedIps());
					for (IP fixedIP : ipSet) {
						if (subnetId.equals(fixedIP.getSubnetId())) {
							port = Builders.port().from(port)
									.removeFixedIp(fixedIP.getIpAddress(), subnetId)
									.build();
							// The port's device id is used as the router id for the detach call
							// below.
							routerId = port.getDeviceId();
							portId = port.getId();
							needsUpdate = true;
							log4j.info("removing ip from port id: " + portId);
						}
					}
					if (needsUpdate) {
						try {
							os.networking().router().detachInterface(routerId,
									subnetId, portId);
						} catch (Exception e) {
							log4j.warn("ERROR DETACHING INTERFACE: "
									+ e.getMessage());
						}
					}
				}
				// now delete subnet
				os.networking().subnet().delete(subnetId);					
			}
		}
		
		// Networks are deleted after their subnets.
		for (Network network : networkList) {
			String id = network.getTenantId();
			if (tenantId.equals(id)) {
				String networkId = network.getId();
				ActionResponse response = os.networking().network()
						.delete(networkId);
				log4j.info("NETWORK DELETE: " + response.toString());
			}
		}

		for (Router router : routerList) {
			String id = router.getTenantId();
			if (tenantId.equals(id)) {
				String routerId = router.getId();
				ActionResponse response = os.networking().router()
						.delete(routerId);
				log4j.info("ROUTER DELETE: " + response.toString());
			}
		}
		
		// Destroys the provider's own client, so this provider cannot make further calls after a
		// delete.
		OSClientManager.destroyClient(os);

		getDataMap(tenant, dataMap);
	}

	@Override
	public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap) {
		Tenant tenant = (Tenant) entity;
		
		dataMap.put("Tenant-Name", tenant.getName());
		dataMap.put("Tenant-Description", tenant.getDescription());
		dataMap.put("Enabled", tenant.isEnabled());
		dataMap.put("Tenant-Id", tenant.getId());

		return dataMap;
	}

	@Override
	public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap) {
		TenantBuilder builder = Builders.identityV2().tenant()
				.name((String) dataMap.get("Tenant-Name"))
				.description((String) dataMap.get("Tenant-Description"))
				.enabled(dataMap.get("Enabled") != null ? (Boolean) dataMap.get("Enabled") : false);
		
		switch (operation) {
		// UPDATE and DELETE fall through to set the id. CREATE leaves it unset.
		case UPDATE:
		case DELETE:
			builder.id((String) dataMap.get("Tenant-Id"));
			break;
		default:
			break;
		}

		return builder.build();
	}

	@Override
	public List<SimpleDiscoveredService> discover() {
		
		// Tenants on the unmanaged list are left out entirely. Tenants on the permanent list are
		// included but flagged.
		List<String> ignoreList = OSUtil.getUnmanagedTenantList();
		List<String> permanentList = OSUtil.getPermanentTenantList();
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		
		if (os instanceof OSClient.OSClientV2) {
			try {
				OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
				List<? extends Tenant> tenantList = os2.identity().tenants().list();
				
				// build # floating IPs per tenant
				List<? extends NetFloatingIP> floatingIpList = os.networking().floatingip().list();
				Map<String, Integer> floatingIpCounts = Maps.newHashMap();
				// Counts floating IPs per owning tenant id. For example, three IPs owned by tenant
				// A and one by B give {A=3, B=1}.
				for (NetFloatingIP ip : floatingIpList) {
					if (!floatingIpCounts.containsKey(ip.getTenantId())) {
						floatingIpCounts.put(ip.getTenantId(), 0);
					}
					Integer count = floatingIpCounts.get(ip.getTenantId());
					count++;
					floatingIpCounts.put(ip.getTenantId(), count);
				}
				
				for (Tenant tenant : tenantList) {
					// skip unmanaged tenants
					String project = tenant.getName();
					if (ignoreList.contains(project)) {
						continue;
					}

					Map<String, Object> dataMap = Maps.newHashMap();
					getDataMap(tenant, dataMap);
					
					// mark services as permanent
					if (permanentList.contains(project)) {
						dataMap.put("com.obviro.redcell.service.Service_IsPermanent", true);
					}
					
					// mark all services w/ 'Resources-Discovered'
					dataMap.put("Resources-Discovered", Boolean.TRUE);
					
					// A tenant with no floating IPs has no entry in the counts, so this stores
					// null rather than 0.
					dataMap.put("Floating-IPs-Allocated", floatingIpCounts.get(tenant.getId()));
					
					SimpleDiscoveredService service = new SimpleDiscoveredService();
					service.setEntityType(OSObjectType.TENANT.getEntityType());
					service.setDataMap(dataMap);
					
					serviceList.add(service);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return serviceList;
	}

	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		
		if (os instanceof OSClient.OSClientV2) {
			OSClient.OSClientV2 adminOs = (OSClient.OSClientV2) os;
			// switch to admin context for tenant info
			try {
				String project = OSClientManager.getProject(os);
				// Outside the admin project, a separate admin client is opened for the listing. If
				// that lookup fails, the current client is used.
				if (!ADMIN_CONTEXT.equals(project)) {
					String target = OSClientManager.getControllerTarget(os);
					adminOs = (OSClient.OSClientV2) OSUtil.getOSClient(null, target);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Listing runs outside the try, so its exceptions reach the caller.
			List<? extends Tenant> tenantList = adminOs.identity().tenants().list();
			for (Tenant tenant : tenantList) {
				nameList.add(tenant.getName());
			}
			log4j.info("TENANT LIST: " + nameList);
		}
		
		return nameList;
	}

	@Override
	public Map<String, String> getIdNameMap() {
		Map<String, String> nameMap = Maps.newHashMap();
		
		if (os instanceof OSClient.OSClientV2) {
			OSClient.OSClientV2 adminOs = (OSClient.OSClientV2) os;
			// switch to admin context for tenant info
			try {
				String project = OSClientManager.getProject(os);
				if (!project.equals(ADMIN_CONTEXT)) {
					String target = OSClientManager.getControllerTarget(os);
					adminOs = (OSClient.OSClientV2) OSUtil.getOSClient(null, target);
				}
			} catch (Exception e) {
			}
			
			List<? extends Tenant> tenantList = adminOs.identity().tenants().list();
			for (Tenant tenant : tenantList) {
				nameMap.put(tenant.getId(), tenant.getName());
			}
		}
		
		return nameMap;
	}	

	/**
	 * Brings the tenant's floating IP count up to Floating-IPs-Allocated. If the key is absent the
	 * target is 0, so nothing is allocated. The tenant-scoped client is always destroyed in the
	 * finally block.
	 */
	private void updateFloatingIPCount(String tenantId, Map<String, Object> dataMap) throws Exception {
		// resolve # of floating ip addresses...
		int ipCount = 0;
		OSClient<?> tenantOS = null;

		try {
			Object val = dataMap.get("Floating-IPs-Allocated");
			if (val != null) {
				ipCount = (Integer) val;
			}
			
			String tenantName = (String) dataMap.get("Tenant-Name");
			
			// count the floating IPs the tenant already holds on the controller
			log4j.info("---->> Allocating Floating IP Addresses to project...");
			
			log4j.info("OUR CURRENT PROJECT: " + OSClientManager.getProject(os));
			
			tenantOS = OSUtil.getOSClient(jobID, OSClientManager.getControllerTarget(os), tenantName);
			
			String floatingNetworkId = null;
			// If listing fails below with a client response error, needed stays equal to the full
			// requested count.
			int needed = ipCount;
			
			try {
				List<? extends NetFloatingIP> floatingIpList = os.networking().floatingip().list();
				int count = 0;
				for (NetFloatingIP ip : floatingIpList) {
					// The floating network ends up as that of the last listed IP. A mix of
					// networks is only warned about.
					if (floatingNetworkId != null && !floatingNetworkId.equals(ip.getFloatingNetworkId())) {
						log4j.warn("Openstack controller has more than one floating network...");
					}
					floatingNetworkId = ip.getFloatingNetworkId();
					if (ip.getTenantId().equals(tenantId)) {
						count++;
					}
				}
				
				// For example, 5 requested and 2 already held gives 3. If 6 are held, needed is -1
				// and the loop below allocates nothing.
				needed = ipCount - count;
				
				// no floating IP yet: take the external network
				if (floatingNetworkId == null) {
					for (Network network : os.networking().network().list()) {
						if (floatingNetworkId == null && network.isRouterExternal()) {
							floatingNetworkId = network.getId();
						}
					}
				}
			}
			catch (ClientResponseException e) {
				String msg = String.format("%d--%s", e.getStatus(), e.getMessage());
				log4j.warn("Received client response message:" + msg);
			}
			
			log4j.info("FLOATERS NEEDED: " + needed);
			log4j.info("Switched to tenant: " + OSClientManager.getProject(tenantOS));
			
			// allocate any missing floating IPs to the tenant
			if (floatingNetworkId != null) {
				Network network = os.networking().network().get(floatingNetworkId);
				
				log4j.info("FLOATING NETWORK NAME: " + network.getName());
				
				for (int i = 0; i < needed; i++) {
					// Allocation goes through the tenant-scoped client, so the new IPs belong to
					// that tenant. The pool is chosen by network name.
					tenantOS.compute().floatingIps().allocateIP(network.getName());
				}
			}
		
		} catch (Exception e){
			throw e;
		} finally {
			if (tenantOS != null) {
				OSClientManager.destroyClient(tenantOS);
			}
		}		
	}
	
	private Map<String, Object> getQuotaSet(String tenantId) {
		// Copies the compute quota limits for one tenant into a map under display keys.
		Map<String, Object> qsMap = Maps.newHashMap();
		
		QuotaSet qs = os.compute().quotaSets().get(tenantId);
		qsMap.put("Metadata-Items", qs.getMetadataItems());
		qsMap.put("VCPUs", qs.getCores());
		qsMap.put("Instances", qs.getInstances());
		qsMap.put("Injected Files", qs.getInjectedFiles());
		qsMap.put("Injected-File-Path-Bytes", qs.getInjectedFilePathBytes());
		qsMap.put("Floating-IPs", qs.getFloatingIps());
		qsMap.put("Gigabytes", qs.getGigabytes());
		qsMap.put("RAM", qs.getRam());
		qsMap.put("KeyPairs", qs.getKeyPairs());
		qsMap.put("Security-Groups", qs.getSecurityGroups());
		qsMap.put("Security-Group-Rules", qs.getSecurityGroupRules());
		
		return qsMap;
	}
	
	private Map<String, Object> getUsage(String tenantId) {
		Map<String, Object> usageMap = Maps.newHashMap();
		
		os.compute().quotaSets().getTenantUsage(tenantId);
		
		return usageMap;
	}

	private SecurityGroupRule getSSHRule(String tenantId, String groupId) {
		// Ingress TCP rule for port 22 from any IPv4 address, bound to the given tenant and
		// security group.
		SecurityGroupRule sshRule = Builders.securityGroupRule()
			.direction("ingress")
			.portRangeMin(22)
			.portRangeMax(22)
			.tenantId(tenantId)
			.securityGroupId(groupId)
			.protocol("tcp")
			.remoteIpPrefix("0.0.0.0/0")
			.ethertype("IPv4")
			.build();
		
		return sshRule;
	}
}
