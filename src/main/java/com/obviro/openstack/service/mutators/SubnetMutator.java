/*
 * Mutator for a subnet inventory object that seeds new objects and keeps its router choices in
 * step with the selected target and project. initialize gives a new subnet a temporary Subnet-Id
 * and a /24 CIDR mask. runThroughEdits acts only once the tenant id is no longer temporary. It
 * reloads the router name list from OSCache when the target or project changes, then copies the
 * chosen router's id into the Router-Id attribute. The fields osTarget and tenant carry the last
 * target and project between edit passes, so one instance must see successive edits for the change
 * check to work.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.core.buscomp.datatransport.OWBCDTIpAddressAttr;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SubnetMutator extends MutatorAdapter implements IOpenStackDefs {
	
	private static Logger log4j = Logger.getLogger(SubnetMutator.class);
	
	private static final String CONTROLLER_ATTR_NAME = "OpenStackSubnet.create_osTARGET";
	private static final String TENANT_ATTR_NAME = "OpenStackSubnet.create_Project";
	private static final String ROUTER_ATTR_NAME = "OpenStackSubnet.create_Router";
	private static final String ROUTER_ID_ATTR_NAME = "OpenStackSubnet.create_Router-Id";
	private static final String SUBNET_ID_ATTR_NAME = "OpenStackSubnet.create_Subnet-Id";
	private static final String TENANT_ID_ATTR_NAME = "OpenStackSubnet.create_Tenant-Id";
	
	/**
	 * Last target OID and project used to load router names. Both start null, so the first edit
	 * pass with a non-null target always loads the router list.
	 */
	String osTarget = null;
	String tenant = null;
	
	public SubnetMutator() {}
	
	@Override
	public void initialize( IInvObjectMutator57 invObject ) {
		if( ((IInvObject54)invObject).isNew() ) {
			// Set the temporary Id
			invObject.getAttribute( SUBNET_ID_ATTR_NAME ).setValue( OSUtil.getTemporaryId() );
			
			// Default the CIDR to /24
			OWBCDTIpAddressAttr cidr = (OWBCDTIpAddressAttr)invObject.getAttribute("CIDR-Address");
			cidr.setSubnetValue( "24" );
		}
	}

	@Override
	public void runThroughEdits( IInvObjectMutator57 invObject ) {
		String targetOID = (String)invObject.getAttribute( CONTROLLER_ATTR_NAME ).getValue();
		String tenantName = (String)invObject.getAttribute( TENANT_ATTR_NAME ).getValue();

		String tenantId = (String)invObject.getAttribute( TENANT_ID_ATTR_NAME ).getValue();
		// Routers are handled only once Tenant-Id is set and no longer carries the temporary
		// prefix. Inside, a project change alone never triggers a reload when targetOID is null,
		// and a null tenantName never counts as a change.
		if( tenantId != null && !tenantId.startsWith(TEMPORARY_ID_PREFIX) ) {
			// Update the router value set
			if( targetOID != null && (!targetOID.equals(osTarget) || (tenantName != null && !tenantName.equals(tenant)))) {
				osTarget = targetOID;
				tenant = tenantName;
				Map<String,String> routerMap = OSCache.getRouterNameMap( osTarget, tenant );
				if( routerMap != null ) {
					// The key set is copied into a new HashSet, so the valid values do not share
					// the cached map's key view.
					Set<String> routerNames = new HashSet<String>(routerMap.keySet());
					invObject.getAttribute( ROUTER_ATTR_NAME ).setValidValues( routerNames );
				}			
			}
			
			// Populate the router-Id
			Map<String,String> routerMap = OSCache.getRouterNameMap( osTarget, tenant );
			// routerMap is fetched again from the cached osTarget and tenant, so Router-Id is
			// refreshed on every pass even when the list was not reloaded. Those fields may still
			// be null if no target has been chosen yet. A router name absent from the map sets
			// Router-Id to null.
			if( routerMap != null ) {
				String routerName = (String)invObject.getAttribute( ROUTER_ATTR_NAME ).getValue();
				String routerId = routerMap.get( routerName );
				invObject.getAttribute( ROUTER_ID_ATTR_NAME ).setValue( routerId );
			}
		}
	}

}
