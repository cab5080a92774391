/*
 * Process-wide static caches that translate OpenStack object IDs to names and names back to IDs,
 * and also map UUIDs to inventory OIDs and image IDs to personality definitions. On a miss, each
 * resolve method asks Factory for an IOSDataProvider of that object type and bulk-loads the whole
 * ID-to-name map, so one miss refills every entry. Name-to-ID maps are built by inverting a
 * provider map. They are keyed by "target|tenant" for networks and routers, by target alone for
 * hypervisors, images and flavors, and by client endpoint for tenants. The release methods drop
 * entries before they expire.
 */
package com.obviro.openstack.util;

import com.obviro.common.binder.Factory;
import com.obviro.common.collections.ExpiringMap;
import com.obviro.common.collections.ExpiringMap.ExpirationPolicy;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSDataProvider;
import com.obviro.redcell.rci.inventory.base.IDSIManager;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.task.ITaskDefinition57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;

public class OSCache {

	/**
	 * Each cache is an ExpiringMap using the ACCESSED policy. This one maps tenant ID to tenant
	 * name for every endpoint together, because populateTenantCache merges each endpoint's tenants
	 * into it.
	 */
	private static Map <String, String> TenantIdCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, String> NetworkIdCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, String> SubnetIdCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, String> RouterIdCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, String> ServerIdCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, String> SecurityGroupIdCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	/**
	 * Maps a UUID to the single inventory OID found for it, filled by addUUIDEntry or by
	 * resolveUUID.
	 */
	private static Map <String, String> uuidCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	/**
	 * Key is "osTarget|tenant"; the value maps router name to router ID.
	 */
	private static Map <String, Map<String,String>> RouterNameIDCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, Map<String,String>> NetworkNameIDCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();
	
	/**
	 * Key is the client endpoint; the value maps tenant name to tenant ID, replaced as a whole on
	 * each refresh.
	 */
	private static Map <String, Map<String,String>> TenantNameCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	/**
	 * Image ID to the list of personality definition OIDs built by getSupportedPersonalities; an
	 * empty list is cached too.
	 */
	private static Map <String, List<String>> ImagePersonalityCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	/**
	 * Flavor and image name maps expire after 15 minutes rather than 5, and are keyed by target
	 * alone.
	 */
	private static Map <String, Map<String,String>> FlavorNameIDCache = ExpiringMap.builder().expiration(15, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, Map<String,String>> ImageNameIDCache = ExpiringMap.builder().expiration(15, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();

	private static Map <String, Map<String,String>> HypervisorNameCache = ExpiringMap.builder().expiration(5, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.ACCESSED).build();
	
	private static Logger log4j = Logger.getLogger(OSCache.class);


	/**
	 * The first get only tests for a miss. After the bulk load the map is read again, so an ID the
	 * provider does not know still returns null, and every later call for it loads the provider
	 * map again.
	 */
	public static String resolveNetworkId(OSClient<?> os, String networkId){
		String name = NetworkIdCache.get(networkId);
		if(name == null){
			IOSDataProvider networkProvider = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.NETWORK, os});
			NetworkIdCache.putAll(networkProvider.getIdNameMap());
		}
		return NetworkIdCache.get(networkId);
	}

	/**
	 * Same miss-then-bulk-load pattern as resolveNetworkId, using router objects.
	 */
	public static String resolveRouterId(OSClient<?> os, String routerId){
		String name = RouterIdCache.get(routerId);
		if(name == null){
			IOSDataProvider routerProvider = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.ROUTER, os});
			RouterIdCache.putAll(routerProvider.getIdNameMap());
		}
		return RouterIdCache.get(routerId);
	}

	/**
	 * Same pattern, using security group objects.
	 */
	public static String resolveSecurityGroupId(OSClient<?> os, String securityGroupId){
		String name = SecurityGroupIdCache.get(securityGroupId);
		if(name == null){
			IOSDataProvider provider = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.SECURITY_GROUP, os});
			SecurityGroupIdCache.putAll(provider.getIdNameMap());
		}
		return SecurityGroupIdCache.get(securityGroupId);
	}


	/**
	 * Same pattern, using server objects.
	 */
	public static String resolveServerId(OSClient<?> os, String serverId){
		String name = ServerIdCache.get(serverId);
		if(name == null){
			IOSDataProvider serverProvider = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.SERVER, os});
			ServerIdCache.putAll(serverProvider.getIdNameMap());
		}
		return ServerIdCache.get(serverId);
	}

	/**
	 * Same pattern, using subnet objects.
	 */
	public static String resolveSubnetId(OSClient<?> os, String subnetId){
		String name = SubnetIdCache.get(subnetId);
		if(name == null){
			IOSDataProvider subnetProvider = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.SUBNET, os});
			SubnetIdCache.putAll(subnetProvider.getIdNameMap());
		}
		return SubnetIdCache.get(subnetId);
	}


	/**
	 * A miss reloads both tenant caches through populateTenantCache, not just the ID map.
	 */
	public static String resolveTenantId(OSClient<?> os, String tenantId){
		String name = TenantIdCache.get(tenantId);
		if(name == null){
			populateTenantCache(os);
		}
		return TenantIdCache.get(tenantId);

	}

	/**
	 * Reverse lookup of a tenant name to its ID within the client's endpoint. The caches are
	 * refreshed when the endpoint has no map yet or the name is absent, and an unknown name then
	 * yields null.
	 */
	public static String resolveTenantName(OSClient<?> os, String name){
		String key = os.getEndpoint();
		Map<String, String> nameMap = TenantNameCache.get(key);
		if(nameMap == null || nameMap.get(name) == null){
			populateTenantCache(os);
		}
		nameMap = TenantNameCache.get(key);
		return nameMap.get(name);
	}

	/**
	 * Loads every tenant visible to the client, merges ID-to-name pairs into the shared
	 * TenantIdCache and stores a fresh inverted map for this endpoint.
	 */
	private static void populateTenantCache(OSClient<?> os) {
		IOSDataProvider tenantProvider = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.TENANT, os});
		Map<String, String> idNameMap = tenantProvider.getIdNameMap();
		TenantIdCache.putAll(idNameMap);
		String key = os.getEndpoint();

		Map<String, String> nameMap = Maps.newHashMap();

		// If two tenants share a name, the one iterated later wins. For example, {t1:"dev",
		// t2:"dev"} leaves "dev" mapped to a single ID.
		for(Entry<String, String> t: idNameMap.entrySet()){
			nameMap.put(t.getValue(), t.getKey());
		}

		TenantNameCache.put(key, nameMap);
		
	}

	/**
	 * Seeds the cache so that resolveUUID returns this OID without running an index query.
	 */
	public static void addUUIDEntry(String uuid, String oid){
		uuidCache.put(uuid, oid);
	}

	/**
	 * Returns null for null input, then tries the cache, then runs an index query on the UUID.
	 * Only an exact single match is cached and returned. Zero or several matches, or any
	 * exception, return null without caching, so the next call queries again.
	 */
	public static String resolveUUID(String uuid) {

		if(uuid == null) return null;

		String oid = uuidCache.get(uuid);
		if(oid != null) return oid;

		try {
			IAdaptiveServiceMgr57 asMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
			List<String> oidList = asMgr.indexQuery(null, null, uuid);
			if (oidList.size() != 1) {
				return null;
			}
			oid = oidList.get(0);
			uuidCache.put(uuid, oid);
			return oid;
		} catch (Exception e) {
			return null;

		}	
	}

	/**
	 * A null tenant means "admin", so the key becomes for example "os1|admin". On a miss, an OS
	 * client is built for that target and tenant and the provider map is inverted. A failure is
	 * logged, nothing is cached and null is returned. The map returned is the cached instance
	 * itself.
	 */
	public static Map<String, String> getNetworkNameMap(String osTarget, String tenant) {

		if(tenant == null){
			tenant = "admin";
		}

		String key= osTarget+"|"+tenant;

		Map<String, String> networkMap = NetworkNameIDCache.get(key);

		if(networkMap == null ) {

			try {
				OSClient<?> osClient = OSUtil.getOSClient(null, osTarget, tenant);
				IOSDataProvider networks = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.NETWORK, osClient});
				networkMap = reverseMap(networks.getIdNameMap());
				NetworkNameIDCache.put(key, networkMap);
			} catch (Exception e) {
				log4j.warn("Unable to connect to OS Client...", e);
			}


		}
		return networkMap;
	}

	/**
	 * Same flow as getNetworkNameMap, except that a failure logs only the exception message.
	 */
	public static Map<String, String> getRouterNameMap(String osTarget, String tenant) {

		if(tenant == null){
			tenant = "admin";
		}

		String key= osTarget+"|"+tenant;

		Map<String, String> routerMap = RouterNameIDCache.get(key);

		if(routerMap == null ) {
			try {
				OSClient<?> osClient = OSUtil.getOSClient(null, osTarget, tenant);
				IOSDataProvider routers = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.ROUTER, osClient});
				routerMap = reverseMap(routers.getIdNameMap());
				RouterNameIDCache.put(key, routerMap);
			} catch (Exception e) {
				log4j.warn("Unable to connect to OS Client..."+e.getMessage());
			}
		}

		return routerMap;
	}


	/**
	 * The tenant is used only to build the client; the key is the target alone, so the map loaded
	 * first for a target serves every tenant.
	 */
	public static Map<String, String> getHypervisorNameMap(String osTarget, String tenant) {

		if(tenant == null){
			tenant = "admin";
		}

		String key= osTarget;

		Map<String, String> nameMap = HypervisorNameCache.get(key);

		if(nameMap == null ) {

			try {
				OSClient<?> osClient = OSUtil.getOSClient(null, osTarget, tenant);
				IOSDataProvider hypervisors = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.HYPERVISOR, osClient});
				nameMap = reverseMap(hypervisors.getIdNameMap());
				HypervisorNameCache.put(key, nameMap);
			} catch (Exception e) {
				log4j.warn("Unable to connect to OS Client...", e);
			}


		}
		return nameMap;
	}

	/**
	 * Same target-only keying as getHypervisorNameMap, using image objects and the 15-minute
	 * cache.
	 */
	public static Map<String, String> getImageNameMap(String osTarget, String tenant) {

		if(tenant == null){
			tenant = "admin";
		}

		String key= osTarget;

		Map<String, String> imageMap = ImageNameIDCache.get(key);

		if(imageMap == null ) {

			try {
				OSClient<?> osClient = OSUtil.getOSClient(null, osTarget, tenant);
				IOSDataProvider images = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.IMAGE, osClient});
				imageMap = reverseMap(images.getIdNameMap());
				ImageNameIDCache.put(key, imageMap);
			} catch (Exception e) {
				log4j.warn("Unable to connect to OS Client...", e);
			}


		}
		return imageMap;
	}

	/**
	 * Same target-only keying, using flavor objects and the 15-minute cache.
	 */
	public static Map<String, String> getFlavorNameMap(String osTarget, String tenant) {

		if(tenant == null){
			tenant = "admin";
		}

		String key= osTarget;

		Map<String, String> flavorMap = FlavorNameIDCache.get(key);

		if(flavorMap == null ) {

			try {
				OSClient<?> osClient = OSUtil.getOSClient(null, osTarget, tenant);
				IOSDataProvider flavors = Factory.getInstance(IOSDataProvider.class, new Object[] {OSObjectType.FLAVOR, osClient});
				flavorMap = reverseMap(flavors.getIdNameMap());
				FlavorNameIDCache.put(key, flavorMap);
			} catch (Exception e) {
				log4j.warn("Unable to connect to OS Client...", e);
			}

		}
		return flavorMap;
	}

	/**
	 * Synchronized so that only one thread at a time can build or read a personality list. A
	 * cached list, even an empty one, is returned as is.
	 */
	public static synchronized List<String> getSupportedPersonalities(String imageId) {
		List<String> personalityList = ImagePersonalityCache.get(imageId);

		if(personalityList != null){
			return personalityList; 
		}

		String oid = resolveUUID(imageId);

		personalityList = Lists.newArrayList();

		// The empty list is cached before the lookup and then filled in place. An image with no
		// OID, or with scripts disabled, keeps an empty list until the entry expires.
		ImagePersonalityCache.put(imageId, personalityList);

		if(oid == null){
			return personalityList;
		}

		try{
			IAdaptiveServiceMgr57 serviceMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);

			IAdaptiveService57 imageService = serviceMgr.getService(oid);
			// The attribute string is parsed as a Boolean, so only "true" in any letter case
			// enables scripts; any other text means false.
			Boolean allowScripts = new Boolean(imageService.getAttribute("Allow-Personality-Scripts").getValueAsString());
			if(allowScripts){
				List<String> personalityOids = (List<String>) imageService.getAttribute("Personality-Scripts").getValue();

				String imageName = (String) imageService.getAttribute("Image-Name").getValue();

				IDSIManager dsi = Factory.getInstance(IDSIManager.class);
				List<IInvObject54> taskList = dsi.getInvObjects("RC-TaskDef", personalityOids);		
				for(IInvObject54 taskObj: taskList){
					ITaskDefinition57 taskDef = (ITaskDefinition57) taskObj;
					String taskName = taskDef.getName();
					// Underscores and spaces become hyphens. For example, image "My_Img" with task
					// "Run Me" gives prefix + "My-ImgRun-Me".
					String definitionId = IOpenStackDefs.PERSONALITY_DEFINITION_PREFIX+(imageName+taskName).replace('_', '-').replace(' ', '-');
					String defOid = ServiceDefinitionMgr.getDefinitionOID(definitionId);
					personalityList.add(defOid);
				}			

				// The base personality definition is appended after any script definitions, and
				// only when scripts are allowed.
				personalityList.add(IOpenStackDefs.PERSONALITY_DEFINITION_OID);
				return personalityList;
			}

		}catch(Exception e){
			log4j.warn("Failed to read the personalities of image " + imageId, e);
			// The entry is removed so the next call retries, but this call still returns whatever
			// had been added before the failure.
			ImagePersonalityCache.remove(imageId);
			return personalityList;
		}



		return personalityList;
	}






	/**
	 * Without a tenant, only the ID-to-name cache of the type is cleared.
	 */
	public static void release(OSObjectType osType) {
		release(osType, null);
	}
	/**
	 * Clears the ID-to-name cache for the given type. Types with no case, such as HYPERVISOR,
	 * leave every cache unchanged.
	 */
	public static void release(OSObjectType osType, String tenant) {
		switch(osType){
		// Only TenantIdCache is cleared; the per-endpoint name maps in TenantNameCache remain
		// until they expire.
		case TENANT:
			TenantIdCache.clear();
			break; 
		case NETWORK:
			NetworkIdCache.clear();
			break;
		case SUBNET:
			SubnetIdCache.clear();
			break;
		case ROUTER:
			RouterIdCache.clear();
			if (tenant != null) {
				// The keys are copied first so that entries can be removed while looping. Keys
				// ending in "|tenant" match that tenant on every target.
				Set<String> keySet = new HashSet<String>(RouterNameIDCache.keySet());
				for (String key: keySet) {
					if (key.endsWith("|" + tenant)) {
						RouterNameIDCache.remove(key);
					}
				}
			}
			break;
		case SERVER:
			ServerIdCache.clear();
			break;
		case SECURITY_GROUP:
			SecurityGroupIdCache.clear();
			break;
		default:
			break;
		}

	}


	/**
	 * Drops every name-to-ID map for one target. Network and router keys start with the target
	 * followed by "|tenant", so a prefix match covers all tenants. Flavor, image and hypervisor
	 * maps use the target itself as key.
	 */
	public static void release(String controllerOid) {
		Set<String> keySet = Sets.newHashSet(RouterNameIDCache.keySet());
		for (String key: keySet) {
			if (key.startsWith(controllerOid)) {
				RouterNameIDCache.remove(key);
			}
		}	
		keySet = Sets.newHashSet(NetworkNameIDCache.keySet());
		for (String key: keySet) {
			if (key.startsWith(controllerOid)) {
				NetworkNameIDCache.remove(key);
			}
		}
		FlavorNameIDCache.remove(controllerOid);
		ImageNameIDCache.remove(controllerOid);
		HypervisorNameCache.remove(controllerOid);
		
	}

	/**
	 * Clears all fourteen caches, including the UUID and personality caches that no other release
	 * method touches.
	 */
	public static void releaseAll(){
		TenantIdCache.clear();
		NetworkIdCache.clear();
		SubnetIdCache.clear();
		RouterIdCache.clear();
		ServerIdCache.clear();
		SecurityGroupIdCache.clear();
		uuidCache.clear();
		RouterNameIDCache.clear();
		NetworkNameIDCache.clear();
		FlavorNameIDCache.clear();
		ImageNameIDCache.clear();
		ImagePersonalityCache.clear();
		TenantNameCache.clear();
		HypervisorNameCache.clear();

	}

	/**
	 * Swaps keys and values into a new HashMap. Duplicate names collapse so that one ID survives
	 * per name, whichever came later in iteration; an empty input gives an empty map.
	 */
	private static Map<String, String> reverseMap(Map<String, String> incomingMap) {
		Map<String, String> outgoingMap = Maps.newHashMap();
		for(Entry<String, String> entry: incomingMap.entrySet()){
			outgoingMap.put(entry.getValue(), entry.getKey());
		}

		return outgoingMap;

	}

}
