/*
 * Converts OpenStack networking security group rules to and from flat data maps, using the same
 * create, update, delete and discover flow as the group provider. getDataMap copies the rule's
 * fields and adds two values resolved through OSCache: the project for its tenant, under Project,
 * and the name of its parent group, under Security-Group. The listing methods keep only rules
 * whose tenant id matches the client's current project id. They label each rule with a summary
 * built from its direction, ethertype and protocol.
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
import org.openstack4j.model.network.SecurityGroupRule;
import org.openstack4j.model.network.builder.NetSecurityGroupRuleBuilder;

public class SecurityGroupRuleProvider extends AbstractProvider implements IOSEntityProvider {
	private static Logger log4j = Logger.getLogger(SecurityGroupRuleProvider.class);
	
	@Inject
	public SecurityGroupRuleProvider(OSClient os) {
		super(os);
	}
	
	@Override
	public void create(Map<String, Object> dataMap) {
		SecurityGroupRule rule = (SecurityGroupRule) buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);
		rule = os.networking().securityrule().create(rule);
		// The caller's map is overwritten with the rule the server returned, including its new
		// Rule-Id.
		getDataMap(rule, dataMap);
	}
	
	@Override
	public void update(Map<String, Object> dataMap) {
		SecurityGroupRule rule = (SecurityGroupRule) buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
		getDataMap(rule, dataMap);
	}
	
	@Override
	public void delete(Map<String, Object> dataMap) {
		// Only Rule-Id is read, and the maps written by getDataMap hold it.
		String id = (String) dataMap.get("Rule-Id");
		os.networking().securityrule().delete(id);
	}
	
	@Override
	public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap) {
		SecurityGroupRule rule = (SecurityGroupRule) entity;
		dataMap.put("Rule-Id", rule.getId());
		dataMap.put("Tenant-Id", rule.getTenantId());
		// This is the parent group's id, stored under the same key the group provider uses for a
		// group's own id.
		dataMap.put("Security-Group-Id", rule.getSecurityGroupId());
		dataMap.put("Direction", rule.getDirection());
		dataMap.put("Ethertype", rule.getEtherType());
		dataMap.put("Remote-Group-Id", rule.getRemoteGroupId());
		dataMap.put("Remote-IP-Prefix", rule.getRemoteIpPrefix());
		dataMap.put("Protocol", rule.getProtocol());
		dataMap.put("Port-Range-Min", rule.getPortRangeMin());
		dataMap.put("Port-Range-Max", rule.getPortRangeMax());
		
		String tenant = OSCache.resolveTenantId(os, rule.getTenantId());
		dataMap.put("Project", tenant);
		// The resolved group name is kept apart from the raw id; unlike a null Project, a null
		// here does not make discover drop the rule.
		String groupName = OSCache.resolveSecurityGroupId(os, rule.getSecurityGroupId());
		dataMap.put("Security-Group", groupName);
		
		return dataMap;
	}
	
	@Override
	public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap) {
		switch(operation) {
			case CREATE:
				// Every string field is passed on even when its key is absent, so missing keys
				// reach the builder as null.
				NetSecurityGroupRuleBuilder builder = Builders.securityGroupRule()
					.direction((String)dataMap.get("Direction"))
					.ethertype((String)dataMap.get("Ethertype"))
					.protocol((String)dataMap.get("Protocol"))
					.remoteGroupId((String)dataMap.get("Remote-Group-Id"))
					.remoteIpPrefix((String)dataMap.get("Remote-IP-Prefix"))
					.tenantId((String)dataMap.get("Tenant-Id"))
					.securityGroupId((String)dataMap.get("Security-Group-Id"));
				// Port bounds are set only when present, and a present value must already be an
				// Integer: a String such as "22" fails the cast with ClassCastException.
				Object min = dataMap.get("Port-Range-Min");
				if(min != null) builder.portRangeMin((Integer)min);
				Object max = dataMap.get("Port-Range-Max");
				if(max != null) builder.portRangeMax((Integer)max);
				return builder.build();
			case UPDATE:
				//Returns the current server-side state; no new values are applied
				SecurityGroupRule rule = os.networking().securityrule().get((String)dataMap.get("Rule-Id"));
				return rule;
			default:
				return null;
		}
	}
	
	@Override
	public List<SimpleDiscoveredService> discover() {
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		String currentTenant = OSClientManager.getProjectId(os);
		try {
			List<? extends SecurityGroupRule> rules = os.networking().securityrule().list();
			for(SecurityGroupRule rule: rules ) {
				// Rules of other tenants are skipped before anything is logged or mapped.
				if(!currentTenant.equals(rule.getTenantId())) continue;
				log4j.info("Discovered Rule: " + rule.toString());
				Map<String, Object> dataMap = Maps.newHashMap();
				getDataMap(rule, dataMap);
				//Skip rules whose project could not be resolved
				if(dataMap.get("Project") == null) continue;
				SimpleDiscoveredService service = new SimpleDiscoveredService();
				service.setEntityType(OSObjectType.SECURITY_RULE.getEntityType());
				service.setDataMap(dataMap);
				serviceList.add(service);
			}
		} catch(Exception e) { throw e; }
		return serviceList;
	}

	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		
		//Filter by current tenant
		List<? extends SecurityGroupRule> rules = os.networking().securityrule().list();
		String tenantId = OSClientManager.getProjectId(os);
		for(SecurityGroupRule rule: rules) {
			// Summaries can repeat. Two ingress IPv4 tcp rules for different ports both give
			// "ingress-IPv4-tcp".
			if(rule.getTenantId().equals(tenantId)) nameList.add(getSummary(rule));
		}
		
		return nameList;
	}

	@Override
	public Map<String, String> getIdNameMap() {
		Map<String, String> nameMap = Maps.newHashMap();
		
		//Filter by current tenant
		List<? extends SecurityGroupRule> rules = os.networking().securityrule().list();
		String tenantId = OSClientManager.getProjectId(os);
		for(SecurityGroupRule rule: rules) {
			// Keyed by rule id, so rules with equal summaries are all kept.
			if(rule.getTenantId().equals(tenantId)) nameMap.put(rule.getId(), getSummary(rule));
		}
		
		return nameMap;
	}
	
	private String getSummary(SecurityGroupRule rule) {
		// Concatenation turns a null part into the text null, so a rule with no protocol gives,
		// for example, "egress-IPv6-null".
		return rule.getDirection() + "-" + rule.getEtherType() + "-" + rule.getProtocol();
	}
}
