/*
 * Mutator for a tenant inventory object. initialize gives a new object a hidden temporary
 * Tenant-Id. When the service runs in deploy mode, save performs a one-time discovery of the
 * tenant's security groups, security rules and floating IPs and registers them as services under
 * the current job id. The Resources-Discovered attribute guards that step: it is set before
 * discovery starts and cleared on any failure, so a later save tries the whole discovery again.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.common.binder.Factory;
import com.obviro.core.buscomp.interfaces.IOWBCDTObjectValidationError;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.rci.inventory.base.IInvTxn56;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;
import com.obviro.redcell.service.api.ServiceProperty;
import com.obviro.redcell.service.discovery.api.ISimpleDiscoveryBroker;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;

import java.util.List;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;

public class TenantMutator extends MutatorAdapter implements IOpenStackDefs {
	
	private static Logger log4j = Logger.getLogger(TenantMutator.class);
	
	private static final String TENANT_ID_ATTR_NAME = "OpenStackTenant.create_Tenant-Id";
	private static final String TENANT_ATTR_NAME = "OpenStackTenant.create_Tenant-Name";
	private static final String CONTROLLER_ATTR_NAME = "OpenStackTenant.create_TenantTARGET";
	
	String osTarget = null;
	String tenant = null;
	
	public TenantMutator() {}
	
	@Override
	public void initialize( IInvObjectMutator57 invObject ) {
		if( ((IInvObject54)invObject).isNew() ) {
			// Set the temporary Id
			invObject.getAttribute( TENANT_ID_ATTR_NAME ).setValue( OSUtil.getTemporaryId() );
			// Marked HIDDEN so the placeholder id is not displayed alongside the other attributes.
			invObject.getAttribute( TENANT_ID_ATTR_NAME ).setAttributeProperty(OWBCDTAttrProp.HIDDEN, true);
		}
	}

	@Override
	public void validate(IInvTxn56 invTxn,
			IOWBCDTObjectValidationError error, IInvObjectMutator57 invObject) {
		IAdaptiveService57 service = (IAdaptiveService57)invObject;
		if( !service.isTemplate() ) {
		}
	}

	@Override
	public void save( IOWBCDTObjectValidationError error, IInvObjectMutator57 invObject ) {
		IAdaptiveService57 service = (IAdaptiveService57)invObject;
		String tenantId = (String)invObject.getAttribute( TENANT_ID_ATTR_NAME ).getValue();
		// Discovery runs only when the DEPLOY_MODE property is set; otherwise save changes
		// nothing.
		if( service.isServicePropertySet(ServiceProperty.DEPLOY_MODE) ) {
			String target = service.getService().getTargetOID();
			String tenantName = (String)invObject.getAttribute( TENANT_ATTR_NAME ).getValue();
			String jobID = service.getJobID();
			
			// new Boolean(String) yields true only for the text "true" in any letter case, so a
			// null, empty or unset value counts as not yet discovered.
			boolean discovered = new Boolean( invObject.getAttribute("Resources-Discovered").getValueAsString() );
			if( !discovered ) {
				invObject.getAttribute("Resources-Discovered").setValue(true);
									
				try {
					// One client is opened against this object's target and tenant name and is
					// shared by all three providers below.
					OSClient os = OSUtil.getOSClient(null, target, tenantName );
		
					// Need to discover the security groups for the tenant
					IOSEntityProvider securityProvider = Factory.getInstance( IOSEntityProvider.class, new Object[]{OSObjectType.SECURITY_GROUP,os} );
					List<SimpleDiscoveredService> groupServices = securityProvider.discover();
					
					// Discover the security rules
					IOSEntityProvider ruleProvider = Factory.getInstance( IOSEntityProvider.class, new Object[]{OSObjectType.SECURITY_RULE,os} );
					List<SimpleDiscoveredService> ruleServices = ruleProvider.discover();
					
					// Now create the services
					ISimpleDiscoveryBroker serviceDiscovery = Factory.getInstance( ISimpleDiscoveryBroker.class );
					// Both lists are fetched before anything is registered, so a failure while
					// discovering rules stops before any group service is created. Groups are then
					// registered before rules.
					serviceDiscovery.createServices( OSObjectType.SECURITY_GROUP.getEntityType(), target, groupServices, jobID );
					serviceDiscovery.createServices( OSObjectType.SECURITY_RULE.getEntityType(), target, ruleServices, jobID );
					
					// Discover the floating IP's for the tenant
					IOSEntityProvider ipProvider = Factory.getInstance( IOSEntityProvider.class, new Object[]{OSObjectType.FLOATING_IP,os} );
					List<SimpleDiscoveredService> serviceList = ipProvider.discover();
					serviceDiscovery.createServices( OSObjectType.FLOATING_IP.getEntityType(), target, serviceList, jobID );		
					
				} catch( Exception e ) {
					// Any failure, including one in the floating IP step after group and rule
					// services were already created, resets the flag. The next deploy-mode save
					// then repeats the full discovery.
					log4j.warn( "Failed to resync security groups/rules for tenant...", e );
					invObject.getAttribute("Resources-Discovered").setValue(false);
				}
			}
		}
	}

}
