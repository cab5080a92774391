package com.obviro.openstack.util;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.nfv.record.interfaces.IVimInstanceManager;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.client.OSLoginInfo;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.discovery.api.ISimpleDiscoveryBroker;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.obviro.rest.nfv.api.record.VIM;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.core.transport.internal.HttpLoggingFilter;

/**
 * General utility class for handling some of the basic tasks.
 */
public class OSUtil implements IOpenStackDefs
{
	private static Logger log4j = Logger.getLogger(OSUtil.class);

	/**
	 * Retrieves an OpenStack native client object for the specified controller. This
	 * method uses 'admin' as the project target and no job tracker id.
	 * 
	 * @param targetOid The target OID it the OpenStack controller.
	 * @return OSClient
	 * @throws Exception
	 */
	public static OSClient<?> getOSClient(String targetOid) throws Exception
	{
		// A null job id is passed on to OSClientManager unchanged.
		return getOSClient(null, targetOid, ADMIN_CONTEXT);
	}

	/**
	 * Retrieves an OpenStack native client object for the specified controller. This
	 * method uses 'admin' as the project target.
	 * 
	 * @param jobId The current job tracker id.
	 * @param targetOid The target OID it the OpenStack controller.
	 * @return OSClient
	 * @throws Exception
	 */
	public static OSClient<?> getOSClient(String jobId, String targetOid) throws Exception
	{
		return getOSClient(jobId, targetOid, ADMIN_CONTEXT);
	}

	/**
	 * Retrieves an OpenStack native client object for the specified controller.
	 * 
	 * @param jobId The current job tracker id.
	 * @param targetOid The target OID it the OpenStack controller.
	 * @param project The tenant space associated with query. 
	 * @return OSClient
	 * @throws Exception
	 */
	public static OSClient<?> getOSClient(String jobId, String targetOid, String project) throws Exception
	{
    	IVimInstanceManager vimMgr = Factory.getInstance( IVimInstanceManager.class );
		// vim must be non-null, since the next overload dereferences it at once.
		VIM vim = vimMgr.get( targetOid );

		return getOSClient(jobId, vim, project);
	}
	
	/**
	 * Retrieves an OpenStack native client object for the specified { @link VIM } record.
	 * 
	 * @param jobId The current job tracker id. 
	 * @param vim The { @link VIM } record.
	 * @param project The tenant space associated with query. 
	 * @return OSClient
	 * @throws Exception
	 */
	public static OSClient<?> getOSClient(String jobId, VIM vim, String project) throws Exception
	{
		String url = vim.getUrl();
		String user = vim.getUser();
		String password = vim.getPassword();
		
		// The controller id is taken from the VIM record's OID, so the client can later be mapped
		// back to its controller target.
		OSLoginInfo login = OSLoginInfo.builder()
			.url(url)
			.user(user)
			.password(password)
			.project( project )
			.controllerId(vim.getOid())
			.build();
		
		return OSClientManager.getOSClient(login, jobId);
	}

	/**
	 * Returns a string that starts with the prefix 'TEMP-ID' followed by the current time in milliseconds.
	 * This is useful only in the context of where the service OID field needs to contain some non-null value. 
	 * 
	 * @return String
	 */
	public static String getTemporaryId()
	{
		// Two calls in the same millisecond return the same id, so the value is not unique.
		return TEMPORARY_ID_PREFIX + String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * Retrieves the list of tenant spaces that should be ignored when performing autodiscovery and/or synchronization. 
	 * The list is read from a comma-separated system property.
	 * 	 
	 * @return List<String>
	 */
	public static List<String> getUnmanagedTenantList()
	{
		String ignoreTenants = System.getProperty( PROPERTY_IGNORE_TENANTS );
		List<String> ignoreList = Lists.newArrayList();
		if (ignoreTenants != null)
		{			
			// When there is no comma, the whole value becomes one trimmed entry, so an empty
			// property yields a list holding one empty string.
			if (ignoreTenants.indexOf(',') == -1)
			{
				ignoreList.add(ignoreTenants.trim());
				return ignoreList;
			}
			// StringTokenizer skips empty tokens, so "a,,b" yields [a, b]. A blank token such as
			// "a, ,b" trims to "" and is kept.
			StringTokenizer tokenizer = new StringTokenizer(ignoreTenants, ",");
			while (tokenizer.hasMoreTokens())
			{
				ignoreList.add(tokenizer.nextToken().trim());
			}
		}
		
		return ignoreList;
	}
	
	/**
	 * Retrieves the list of tenant spaces that should be spared from deletion where synchronization is necessary. 
	 * The list is read from a comma-separated system property.
	 * 	 
	 * @return List<String>
	 */
	public static List<String> getPermanentTenantList()
	{
		String permanentTenants = System.getProperty( PROPERTY_PERMANENT_TENANTS );
		List<String> permanentList = Lists.newArrayList();
		if (permanentTenants != null)
		{			
			// This follows the same parsing rules as getUnmanagedTenantList.
			if (permanentTenants.indexOf(',') == -1)
			{
				permanentList.add(permanentTenants.trim());
				return permanentList;
			}
			StringTokenizer tokenizer = new StringTokenizer(permanentTenants, ",");
			while (tokenizer.hasMoreTokens())
			{
				permanentList.add(tokenizer.nextToken().trim());
			}
		}
		
		return permanentList;
	}

	/**
	 * Retrieves the OID to the tenant space (associated with the specified controller) based upon the
	 * tenant name.
	 * 
	 * @param controllerOid
	 * @param tenantName
	 * @return String
	 */
	public static String getTenantServiceOid(String controllerOid, String tenantName)
	{
		if (controllerOid == null  ||  tenantName == null)
		{
			return null;
		}
		
		try
		{
			String tenantDefinitionOid = ServiceDefinitionMgr.getDefinitionOID(TENANT_DEFINITION_NAME);
			IAdaptiveServiceMgr57 asMgr = Factory.getInstance( IAdaptiveServiceMgr57.class );
			// The tenant records are found through the "TenantTARGET" index keyed by controller
			// OID, and then filtered by name below.
			List<String> oidList = asMgr.indexQuery(tenantDefinitionOid, "TenantTARGET", controllerOid);
			if (oidList != null  &&  !oidList.isEmpty())
			{
				List<IAdaptiveService57> tenants = asMgr.getServices(oidList);
				for (IAdaptiveService57 tenant: tenants) 
				{
					OWBCDTAttribute attr = tenant.getAttribute(TENANT_NAME);
					// The first tenant whose name matches is returned. A null attribute is skipped
					// rather than matched.
					if (attr != null  &&  tenantName.equals(attr.getValue()))
					{
						return tenant.getServiceOID();
					}
				}
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Enables or disables verbose HTTP logging for the specified entity type and CRUD operation. This is logging
	 * of actual payload between client and server. This functionality is mainly used for debugging purposes.
	 * 
	 * The setting is read from the system property '&lt;type&gt;.&lt;operation&gt;.http-logging' and defaults to false.
	 * 
	 * @param objType
	 * @param operation
	 */
	public static void verboseTransaction(OSObjectType objType, CrudOperation operation)
	{
		String verboseOn = "false";
		// The lookup key is built as "<type>.<operation>" followed by PROPERTY_VERBOSE_HTTP. For
		// example, type "server" and operation "create" give "server.create" plus that suffix.
		StringBuilder propBuilder = new StringBuilder( objType.value() );
		propBuilder.append("." + operation.value());
		propBuilder.append(PROPERTY_VERBOSE_HTTP);
		verboseOn = System.getProperty(propBuilder.toString(), "false");
		// This is a JVM-wide system property, so it switches HTTP payload logging for every client
		// in the process, not just for this type and operation. The value is copied without
		// validation.
		System.getProperties().setProperty(HttpLoggingFilter.class.getName(), verboseOn);
	}

	/**
	 * Enables or disables verbose HTTP logging based upon the specified boolean.
	 * 
	 * @param verboseOn
	 */
	public static void verboseTransaction(boolean verboseOn) 
	{
		System.getProperties().setProperty(HttpLoggingFilter.class.getName(), String.valueOf(verboseOn));
	}

	/**
	 * Executes service discovery for the specified controller target and job id. This discovery phase performs
	 * discovery for all downstream service offerings (e.g., server, port, network, etc.).
	 * 
	 * @param osTarget
	 * @param jobId
	 */
	public static void discoverServices(String osTarget, String jobId) throws Exception 
	{
		OSClient<?> os = getOSClient(jobId, osTarget);
		discoverServices(os, jobId);
	}
	
	/**
	 * Executes service discovery for the specified OpenStack client and job id. This discovery phase performs
	 * discovery for all downstream service offerings (e.g., servers, ports, networks, etc.).
	 * 
	 * @param os
	 * @param jobId
	 */
	public static void discoverServices(OSClient<?> os, String jobId) throws Exception 
	{
		// A null client is only logged and the method returns with no discovery and no cache
		// release.
		if (os == null)
		{
			log4j.warn("Failed to connect to controller...");
			return;
		}
		String osTarget = OSClientManager.getControllerTarget(os); 

		// Clear the current set of discovered services from the cache.
		OSCache.release( osTarget );

		// Get a reference to the service discovery engine.
		ISimpleDiscoveryBroker serviceDiscovery = Factory.getInstance(ISimpleDiscoveryBroker.class);
		
		// Tenant and quota failures here are not caught and abort the whole run, while per-tenant
		// failures below are only logged.
		IOSEntityProvider tenantProvider = Factory.getInstance( IOSEntityProvider.class, new Object[] {OSObjectType.TENANT, os} );
		List<String> tenantList = tenantProvider.getNameList();
		// Discover all tenants.
		List<SimpleDiscoveredService> serviceList = tenantProvider.discover();
		serviceDiscovery.processServices(OSObjectType.TENANT.getEntityType(), osTarget, serviceList, jobId);

		IOSEntityProvider quotaProvider = Factory.getInstance( IOSEntityProvider.class, new Object[] {OSObjectType.QUOTA_SET, os} );
		// Discover all quotas.
		List<SimpleDiscoveredService> quotaList = quotaProvider.discover();
		serviceDiscovery.processServices(OSObjectType.QUOTA_SET.getEntityType(), osTarget, quotaList, jobId);
	
		List<String> ignoreList = getUnmanagedTenantList();

		List<OSObjectType> typeList = Lists.newArrayList();
		// Object types discovered per tenant.
		typeList.add( OSObjectType.SECURITY_GROUP );
		typeList.add( OSObjectType.SECURITY_RULE );
		typeList.add( OSObjectType.NETWORK );
		typeList.add( OSObjectType.ROUTER );
		typeList.add( OSObjectType.SUBNET );
		typeList.add( OSObjectType.SERVER );
		typeList.add( OSObjectType.PORT );
		typeList.add( OSObjectType.FLOATING_IP );

		// Matrix to store all discovered entities for each { @link OSObjectType }.
		Map<OSObjectType, List<SimpleDiscoveredService>> serviceMap = Maps.newHashMap();
		// Process each tenant in the controller and retrieve the list of discoverable entities specific to the tenant.
		for (String tenant : tenantList) 
		{
			try
			{
				// Check to see if the current tenant is to be included in the discovery process.
				if (ignoreList.contains( tenant ) ) 
				{ 
					log4j.info("Skipping unmanaged tenant space " + tenant);
					continue; 
				}
				OSClient<?> osTenant = OSClientManager.fromClient(os, tenant, jobId);
				for ( OSObjectType objType : typeList ) 
				{ 
					log4j.info("---> Discovering " +objType.name() + " for tenant "+tenant);
					IOSEntityProvider provider = Factory.getInstance( IOSEntityProvider.class, new Object[] {objType, osTenant} );
					try 
					{
						// This reuses the variable that held the tenant list, which was already
						// handed to processServices above.
						serviceList = provider.discover(); 
					
						List<SimpleDiscoveredService> masterList = serviceMap.get(objType);
						if (masterList == null)
						{
							masterList = Lists.newArrayList();
						}
						
						// Note: Need to ensure that there are no duplicates (for tenant-level entities
						//       can be shared across more than one project).
						for (SimpleDiscoveredService service : serviceList) 
						{
							// The first copy seen wins and later copies from other tenants are
							// dropped, so tenant order decides which copy is kept. The scan is
							// linear per entry, quadratic in the number of entities per type.
							boolean add = true;
							for (SimpleDiscoveredService master : masterList) 
							{
								if (isEqual(service, master))
								{
									add = false;
									break;
								}
							}
							if (add)
							{
								masterList.add(service);
							}
						}
						serviceMap.put(objType, masterList);
							
					} catch (Exception e)
					{
						log4j.warn("Failed to discover " +objType.name()+" for tenant: "+tenant, e);
					}
				}
			} catch (OWUserException e) 
			{
				log4j.info(e.getMessage());
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		// Process the list of discovered services based upon type.
		for (OSObjectType objType : typeList) 
		{
			// A type that no tenant produced a list for (every tenant skipped, or every attempt
			// failed) has no map entry and reaches processServices as null.
			List<SimpleDiscoveredService> masterList = serviceMap.get(objType);
			serviceDiscovery.processServices(objType.getEntityType(), osTarget, masterList, jobId);
		}
		// Hypervisors are discovered once, using the admin client, after all tenant-scoped types
		// have been processed.
		IOSEntityProvider hyperProvider = Factory.getInstance( IOSEntityProvider.class, new Object[] {OSObjectType.HYPERVISOR, os} );
		List<SimpleDiscoveredService> hypervisorList = hyperProvider.discover();
		serviceDiscovery.processServices(OSObjectType.HYPERVISOR.getEntityType(), osTarget, hypervisorList, jobId);

	}

	/**
	 * Executes service discovery for the provided OpenStack client instance and the specified entity type list.
	 * The discovery phase uses the OpenStack client and performs inventory across all tenants and retrieves
	 * those services within each tenant.
	 * 
	 * @param os The OpenStack client instance.
	 * @param typeList An EnumSet of OSObjectTypes.
	 * @param jobId The current job id.
	 */
	public static void discover(OSClient<?> os, EnumSet<OSObjectType> typeList, String jobId) 
	{
		// Get a reference to the service discovery engine.
		ISimpleDiscoveryBroker serviceDiscovery = Factory.getInstance(ISimpleDiscoveryBroker.class);

		// The tenant names are read before the cache is released, and this happens whether or not
		// TENANT is in typeList.
		IOSEntityProvider tenantProvider = Factory.getInstance( IOSEntityProvider.class, new Object[] {OSObjectType.TENANT, os} );
		List<String> tenantList = tenantProvider.getNameList();
		List<String> ignoreList = getUnmanagedTenantList();

		String targetOid = OSClientManager.getControllerTarget(os); 
		// Clear the current set of discovered services from the cache.
		OSCache.release( targetOid );

		// Discover the tenant (project) level information for the system.
		if (typeList.contains(OSObjectType.TENANT)) 
		{
			try 
			{
				List<SimpleDiscoveredService> serviceList = tenantProvider.discover();
				serviceDiscovery.processServices(OSObjectType.TENANT.getEntityType(), targetOid, serviceList, jobId);
			} catch (Exception e) 
			{ 
				log4j.warn("Failed to discover " + OSObjectType.TENANT.name(), e);
			}
		}

		// Matrix to store all discovered entities for each { @link OSObjectType }.
		Map<OSObjectType, List<SimpleDiscoveredService>> serviceMap = Maps.newHashMap();
		// Process each tenant in the controller and retrieve the list of discoverable entities specific to the tenant.
		for (String tenant : tenantList) 
		{
			try
			{
				// Check to see if the current tenant is to be included in the discovery process.
				if (ignoreList.contains( tenant ) ) 
				{ 
					log4j.info("Skipping unmanaged tenant space " + tenant);
					continue; 
				}

				OSClient<?> osTenant = OSClientManager.fromClient(os, tenant, jobId);
				// The EnumSet is walked in enum declaration order, not in the order the caller
				// built it.
				for ( OSObjectType objType : typeList ) 
				{ 
					// Non-tenant-aware types are only fetched once, through the admin project's
					// client, so they are not listed once per tenant.
					if (!objType.isTenantAware()  &&  !ADMIN_CONTEXT.equals(tenant))
					{
						// Types that are not tenant-aware are only discovered through the 'admin' project.
						continue;
					}
					log4j.info("---> Discovering " + objType.name() + " for tenant " + tenant);
					IOSEntityProvider provider = Factory.getInstance( IOSEntityProvider.class, new Object[] {objType, osTenant} );
					try 
					{
						List<SimpleDiscoveredService> serviceList = provider.discover(); 
					
						List<SimpleDiscoveredService> masterList = serviceMap.get(objType);
						if (masterList == null)
						{
							masterList = Lists.newArrayList();
						}
						
						// Note: Need to ensure that there are no duplicates (for tenant-level entities
						//       can be shared across more than one project).
						for (SimpleDiscoveredService service : serviceList) 
						{
							boolean add = true;
							for (SimpleDiscoveredService master : masterList) 
							{
								if (isEqual(service, master))
								{
									add = false;
									break;
								}
							}
							if (add)
							{
								masterList.add(service);
							}
						}
						serviceMap.put(objType, masterList);
							
					} catch (Exception e)
					{
						log4j.warn("Failed to discover " +objType.name()+" for tenant: "+tenant, e);
					}
				}
			} catch (OWUserException e) 
			{
				log4j.info(e.getMessage());
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		// Process the list of discovered services based upon type.
		for (OSObjectType objType : typeList) 
		{
			// As in discoverServices, a type with no map entry is passed on as null.
			List<SimpleDiscoveredService> masterList = serviceMap.get(objType);
			serviceDiscovery.processServices(objType.getEntityType(), targetOid, masterList, jobId);
		}

	}
	
	/*
	 * Helper method that compares two instances of @see com.obviro.redcell.service.discovery.api.SimpleDiscoveredService 
	 * by iterating through each attribute of the first and comparing their respective values.
	 */
	private static boolean isEqual(SimpleDiscoveredService a, SimpleDiscoveredService b) 
	{
		// Only the keys of a are compared, so b may hold extra keys and still count as equal; the
		// check is therefore not symmetric. A missing key and a null value both become "", so
		// null, absent and an empty string all match each other.
		Map<String, Object> dataMap = a.getDataMap();
		Set<String> keySet = dataMap.keySet();
		for (String key : keySet) 
		{
			Object valA = dataMap.get(key) != null  ?  dataMap.get(key) : "";
			Object valB = b.getDataMap().get(key) != null  ?  b.getDataMap().get(key) : "";
			if (!valA.equals(valB))
			{
				return false;
			}
		}
		return true;
	}

}
