/*
 * Converts OpenStack networking security groups to and from flat string-keyed data maps, using the
 * OSClient passed to the base class. create and update build or fetch a group through buildObject,
 * then pass it to getDataMap, which writes its fields back into the caller's map. The same map
 * therefore carries the input and receives results such as the server-assigned id. delete reads
 * only the id key that getDataMap writes. discover, getNameList and getIdNameMap each list every
 * group and keep only those whose tenant id equals the client's current project id.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.network.SecurityGroup;
import org.openstack4j.model.network.builder.NetSecurityGroupBuilder;

public class SecurityGroupProvider extends AbstractProvider implements IOSEntityProvider {
	private static Logger log4j = Logger.getLogger(SecurityGroupProvider.class);
	
	@Inject
	public SecurityGroupProvider(OSClient os) {
		super(os);
	}

	@Override
	public void create(Map<String, Object> dataMap) {
		SecurityGroup group = (SecurityGroup) buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);
		group = os.networking().securitygroup().create(group);
		// The caller's map is filled in place, so after create it holds the new group's id, name,
		// description, tenant and resolved project.
		getDataMap(group, dataMap);
	}
	
	@Override
	public void update(Map<String, Object> dataMap) {
		SecurityGroup group = (SecurityGroup) buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
		getDataMap(group, dataMap);
	}

	@Override
	public void delete(Map<String, Object> dataMap) {
		// Expects the key that getDataMap writes, so a map produced by discover can be passed
		// straight to delete.
		String id = (String) dataMap.get("Security-Group-Id");
		os.networking().securitygroup().delete(id);
	}

	@Override
	public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap) {
		SecurityGroup group = (SecurityGroup) entity;
		dataMap.put("Tenant-Id", group.getTenantId());
		dataMap.put("Group-Name", group.getName());
		dataMap.put("Security-Group-Id", group.getId());
		dataMap.put("Group-Description", group.getDescription());
		
		// The raw tenant id stays under Tenant-Id and the value resolved through OSCache goes
		// under Project; discover treats a null Project as unresolved and drops the group.
		String tenant = OSCache.resolveTenantId(os, group.getTenantId());
		dataMap.put("Project", tenant);
		
		return dataMap;
	}

	@Override
	public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap) {
		switch(operation) {
			case CREATE:
				NetSecurityGroupBuilder builder = Builders.securityGroup()
					.name((String)dataMap.get("Group-Name"))
					.description((String)dataMap.get("Group-Description"))
					.tenantId((String)dataMap.get("Tenant-Id"));
				return builder.build();
			case UPDATE:
				//Returns the current server-side state; no new values are applied
				SecurityGroup group = os.networking().securitygroup().get((String)dataMap.get("Security-Group-Id"));
				return group;
				
			default:
				// Operations other than CREATE and UPDATE give no object.
				return null;
		}
	}

	@Override
	public List<SimpleDiscoveredService> discover() {
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		String currentTenant = OSClientManager.getProjectId(os);
		try {
			List<? extends SecurityGroup> groupList = os.networking().securitygroup().list();
			for(SecurityGroup group: groupList ) {
				// Calling equals on currentTenant means a group with a null tenant id is simply
				// excluded.
				if(currentTenant.equals(group.getTenantId())) {
					Map<String, Object> dataMap = Maps.newHashMap();
					getDataMap(group, dataMap);
					//Skip groups whose project could not be resolved
					if(dataMap.get("Project") == null) continue;
					SimpleDiscoveredService service = new SimpleDiscoveredService();
					service.setEntityType(OSObjectType.SECURITY_GROUP.getEntityType());
					service.setDataMap(dataMap);
					serviceList.add(service);
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
		return serviceList;
	}
	
	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		List<? extends SecurityGroup> groupList = os.networking().securitygroup().list();
		//Filter by current tenant
		String currentTenant = OSClientManager.getProjectId(os);
		for(SecurityGroup group: groupList ) {
			if(!currentTenant.equals(group.getTenantId())) continue;
			nameList.add(group.getName());
		}
		return nameList;
	}
	
	@Override
	public Map<String, String> getIdNameMap() {
		Map<String, String> nameMap = Maps.newHashMap();
		List<? extends SecurityGroup> groupList = os.networking().securitygroup().list();
		String currentTenant = OSClientManager.getProjectId(os);
		for(SecurityGroup group: groupList ) {
			if(!currentTenant.equals(group.getTenantId())) continue;
			// Keyed by id, so groups that share a name all stay here, whereas getNameList repeats
			// such names.
			nameMap.put(group.getId(), group.getName());
		}
		return nameMap;
	}
}
