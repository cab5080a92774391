/*
 * Maps between a task's inventory object attributes and a short-name data map, and reads the
 * service type and CRUD operation encoded in those attribute names. All four methods skip
 * attributes whose names start with either ignored prefix. Names are split at the first '.', the
 * first '_' and the last '_'.
 */
package com.obviro.openstack.service.task;

import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.redcell.rci.inventory.base.IInvObject70;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDataHelper implements IOpenStackDefs {

	private static String IGNORE_ATTR = "SC-AdaptiveServiceData";

	public static Map<String, Object> getSimpleDataMap(IInvObject70 invObject) {
		Map<String, Object> dataMap = new HashMap<String, Object>();

		List<String> attrNames = invObject.getAttributeNames();
		for (String attrName : attrNames) {
			if (!attrName.startsWith(IGNORE_ATTR) && !attrName.startsWith("com.obviro.redcell.service.Service_")) {
				Object val = invObject.readProperty(attrName);
				// The key is the text after the last '_', so a name like X.create_Tenant-Name maps
				// to Tenant-Name, and a name with no '_' is used whole. Two attributes with the
				// same last segment share one key, and the later one in the list wins.
				String shortName = attrName.substring(attrName.lastIndexOf('_') + 1);
				dataMap.put(shortName, val);
			}
		}
		return dataMap;
	}

	/**
	 * Reverse of getSimpleDataMap using the same short-name rule; an attribute whose short name
	 * has no non-null map value keeps its stored value.
	 */
	public static void updateInvObject(IInvObject70 invObject, Map<String, Object> dataMap) {
		List<String> attrNames = invObject.getAttributeNames();
		for (String attrName : attrNames) {
			if (!attrName.startsWith(IGNORE_ATTR) && !attrName.startsWith("com.obviro.redcell.service.Service_")) {
				String shortName = attrName.substring(attrName.lastIndexOf('_') + 1);
				Object val = dataMap.get(shortName);
				if (val != null) {
					invObject.storeProperty(attrName, val);
				}
			}
		}
	}

	public static String getServiceType(IInvObject70 invObject) {
		String serviceType = null;
		List<String> attrNames = invObject.getAttributeNames();

		for (String attrName : attrNames) {
			if (!attrName.startsWith(IGNORE_ATTR) && !attrName.startsWith("com.obviro.redcell.service.Service_")) {
				// Uses the first non-ignored attribute that contains a '.', so for
				// X.create_Tenant-Name the type is X; returns null if no such attribute exists.
				int index = attrName.indexOf('.');
				if (index != -1) {
					serviceType = attrName.substring(0, index);
					break;
				}
			}
		}
		return serviceType;
	}

	public static IOpenStackDefs.CrudOperation getOperationType(IInvObject70 invObject) {
		String operationType = null;
		List<String> attrNames = invObject.getAttributeNames();
		for (String attrName : attrNames) {
			if (!attrName.startsWith(IGNORE_ATTR) && !attrName.startsWith("com.obviro.redcell.service.Service_")) {
				// Takes the text between the first '.' and the first '_' of the first non-ignored
				// attribute, which is create in the example above.
				operationType = attrName.substring(attrName.indexOf('.') + 1, attrName.indexOf('_'));
				break;
			}
		}
		String state = (String) invObject.readProperty("com.obviro.redcell.service.Service_State");

		// A create requested for a service that is already Provisioned is turned into an update.
		if ("Provisioned".equals(state) && operationType != null && operationType.equals("create")) {
			operationType = "update";
		}
		return IOpenStackDefs.CrudOperation.resolve(operationType);
	}
}
