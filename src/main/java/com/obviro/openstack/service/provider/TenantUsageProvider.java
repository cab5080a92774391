/*
 * Read-only provider that reports compute usage per tenant for discovery. discover lists every
 * tenant usage record, and getDataMap flattens each one into a map with the tenant name resolved
 * from its id. Each map is wrapped as a tenant-usage discovered service. The create, update,
 * delete and name-lookup methods do nothing or return empty results.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.compute.SimpleTenantUsage;

public class TenantUsageProvider extends AbstractProvider implements IOSEntityProvider {

	private static Logger log4j = Logger.getLogger(TenantUsageProvider.class);
	
	@Inject
	public TenantUsageProvider(OSClient os) {
		super(os);
	}

	@Override
	public void create(Map<String, Object> dataMap) throws Exception {
		// this is a read only provider!
	}

	@Override
	public void update(Map<String, Object> dataMap) throws Exception {

	}

	@Override
	public void delete(Map<String, Object> dataMap) throws Exception {
	
	}

	@Override
	public List<SimpleDiscoveredService> discover() throws Exception {
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		
		try {
			List<? extends SimpleTenantUsage> usageList = os.compute().quotaSets().listTenantUsages();
			
			for (SimpleTenantUsage usage : usageList) {
				log4j.info("Discovered Tenant Usage: " + usage.toString());
				
				Map<String, Object> dataMap = Maps.newHashMap();
				getDataMap(usage, dataMap);
			
				SimpleDiscoveredService service = new SimpleDiscoveredService();
				service.setEntityType(OSObjectType.TENANT_USAGE.getEntityType());
				service.setDataMap(dataMap);
				serviceList.add(service);
			}
			
		} catch (Exception e) {
			throw e;
		}
		
		OSUtil.verboseTransaction(false);
		
		return serviceList;
	}

	@Override
	public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap) {
		return null;
	}

	@Override
	public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap) {
		SimpleTenantUsage usage = (SimpleTenantUsage) entity;
		
		int cpu = usage.getTotalVcpusUsage().intValue();
	
		dataMap.put("Tenant-Id", usage.getTenantId());
		dataMap.put("Total-Disk-GB", usage.getTotalLocalGbUsage());
		dataMap.put("Total-CPU", cpu);
		dataMap.put("Total-RAM-MB", usage.getTotalMemoryMbUsage());
		dataMap.put("Total-Hours", usage.getTotalHours());
		dataMap.put("Start", usage.getStart());
		dataMap.put("Stop", usage.getStop());
		
		// The tenant id is resolved to a name through the shared cache using this provider's
		// client.
		String tenantName = OSCache.resolveTenantId(os, usage.getTenantId());
		dataMap.put("Tenant-Name", tenantName);

		return dataMap;
	}

	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		
		return nameList;
	}

	@Override
	public Map<String, String> getIdNameMap() {
		Map<String, String> nameMap = Maps.newHashMap();
		
		return nameMap;
	}	

}
