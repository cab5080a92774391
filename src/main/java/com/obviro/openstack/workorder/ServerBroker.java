/*
 * Keeps a server work order's image, flavor, availability-zone and network choices in line with
 * the chosen controller and tenant. initialize sets AFFECTS_EDITS on the Tenant attribute and
 * clears Server-Id on a new work order. Each runThroughEdits call compares the current controller
 * and tenant with the pair stored in osTarget and tenantSpace by the previous call. A controller
 * change reloads the image, flavor and zone valid values from OSCache. A change to either value
 * reloads the networks. After that, the network attribute is made mandatory or given a preset
 * value, depending on how many networks are valid.
 */
package com.obviro.openstack.workorder;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.util.OSCache;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.service.workorder.api.IServiceWorkOrder60;
import com.obviro.redcell.service.workorder.api.WorkOrderBrokerAdapter;
import com.obviro.runtime.OWSet;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This broker adjusts the selectability of Images, Flavors, Availability-Zones,
 * and Networks based on the selected OS Controller and Tenant.
 * 
 */
public class ServerBroker extends WorkOrderBrokerAdapter {

	private static final String NETWORKS_ATTR_NAME = "Selected-Networks";
	private static final String IMAGE_ATTR_NAME = "Image";
	private static final String FLAVOR_ATTR_NAME = "Flavor";
	private static final String ZONE_ATTR_NAME = "Availability-Zone";
	private static final String OS_CONTROLLER_ATTR_NAME = "TenantTARGET";
	private static final String TENANT_ATTR_NAME = "Tenant-Name";

	/**
	 * Last controller and tenant seen. Both start as null, so the first call with both values set
	 * reloads every list.
	 */
	private String osTarget = null;
	private String tenantSpace = null;

	@Override
	public void initialize(IServiceWorkOrder60 workOrder) {

		// Listen to changes of the Tenant
		OWBCDTAttribute attribute = workOrder.getInvAttribute("Tenant");
		attribute.setAttributeProperty(OWBCDTAttrProp.AFFECTS_EDITS, true);
		if (((IInvObject54)workOrder).isNew()) {
			workOrder.setDataValue("Server-Id", null);
		}
	}

	/**
	 * Overridden to define property attributes and adjust valid values based on
	 * OS Controller
	 */
	@Override
	public void runThroughEdits(IServiceWorkOrder60 workOrder) {

		try {
			String osController = (String) workOrder.getDataValue(OS_CONTROLLER_ATTR_NAME);
			String tenant = (String) workOrder.getDataValue(TENANT_ATTR_NAME);

			// Nothing is refreshed until both values are set, and the stored pair stays unchanged
			// until then.
			if (osController != null && tenant != null) {
				// OS Controller has been set and tenant name is defined
				if (!osController.equals(osTarget)) {
					// OS Controller has changed
					OWBCDTAttribute attribute = workOrder.getInvAttribute(IMAGE_ATTR_NAME);
					if (attribute != null) {
						Map<String, String> nameMap = OSCache.getImageNameMap(osController, tenant);

						if (nameMap != null) {
							// The valid values are the name map's keys. A null map leaves the
							// earlier valid values in place.
							Set<String> validValues = new HashSet<String>(nameMap.keySet());
							workOrder.getInvAttribute(IMAGE_ATTR_NAME).setValidValues(validValues);
						}
					}
					attribute = workOrder.getInvAttribute(FLAVOR_ATTR_NAME);
					if (attribute != null) {
						Map<String, String> nameMap = OSCache.getFlavorNameMap(osController, tenant);

						if (nameMap != null) {
							Set<String> validValues = new HashSet<String>(nameMap.keySet());
							workOrder.getInvAttribute(FLAVOR_ATTR_NAME).setValidValues(validValues);
						}
					}
					attribute = workOrder.getInvAttribute(ZONE_ATTR_NAME);
					if (attribute != null) {
						// Zone choices come from the hypervisor name map, not from a separate zone
						// lookup.
						Map<String, String> nameMap = OSCache.getHypervisorNameMap(osController, tenant);

						if (nameMap != null) {
							Set<String> validValues = new HashSet<String>(nameMap.keySet());
							workOrder.getInvAttribute(ZONE_ATTR_NAME).setValidValues(validValues);
						}
					}	
				}

				// Networks depend on the tenant as well as the controller, so they are also
				// reloaded when only the tenant changes.
				if (!osController.equals(osTarget) || !tenant.equals(tenantSpace)) {
					// OS Controller OR Tenant Name has changed
					Map<String, String> nameMap = OSCache.getNetworkNameMap(osController, tenant);

					if (nameMap != null) {
						Set<String> validValues = new HashSet<String>(nameMap.keySet());
						workOrder.getInvAttribute(NETWORKS_ATTR_NAME).setValidValues(validValues);
					}
				}

				// Null valid values count as an empty set, so size is 0.
				Set<String> validValues = workOrder.getInvAttribute(NETWORKS_ATTR_NAME).getValidValues() != null ? workOrder
						.getInvAttribute(NETWORKS_ATTR_NAME).getValidValues() : new HashSet<String>();

				// Set Property Attributes
				boolean mandatory = validValues.size() > 1;

				OWBCDTAttribute attribute = workOrder.getInvAttribute(NETWORKS_ATTR_NAME);
				// The attribute is mandatory only when there are two or more networks. With 0 or 1
				// it is optional.
				attribute.setAttributeProperty(OWBCDTAttrProp.MANDATORY, mandatory);

				// Set Selected value if there is only one possibility
				if (validValues.size() == 1) {
					// With exactly one network it is preselected, wrapped in an OWSet list.
					List<String> value = new OWSet(String.class);
					value.addAll(validValues);
					workOrder.getInvAttribute(NETWORKS_ATTR_NAME).setValue(value);
				}
				
				// The pair is saved only after every step has succeeded. If an exception occurs
				// earlier, the old pair is kept, and the next call refreshes again.
				this.tenantSpace = tenant;
				this.osTarget = osController;

			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so the edit pass continues without updated lists.
			e.printStackTrace();
		}
	}
}
