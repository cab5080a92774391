// Stand-in for the host platform: equipment records, their end points, and the host's own tasks that make them.
package com.obviro.redcell.rci.inventory.equipment;

import RedCell.Config.EquipmentManager;

import com.obviro.common.utility.BOMUtil;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.bom.OWBOMNotFoundException;
import com.obviro.redcell.rci.discovery.equipment.IDiscoveryProcessor;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;

public class EquipmentMgr implements IEquipmentMgr57, IDiscoveryProcessor {
    public static final String DISCOVERY_TASK_OID = "com.obviro.redcell.inventory.task.TaskDefinition::cauiG7LmkJk3G03";
    public static final String CREATE_RESOURCE_TASK_OID = "com.obviro.redcell.inventory.task.TaskDefinition::-lxTVksNkbl3G03";

    /** The equipment with that address, made if there is none yet. */
    static EquipmentManager record(String ipAddress, String name, String profileOid) {
        EquipmentManager equipment;
        try {
            equipment = (EquipmentManager) BOMUtil.query(EquipmentManager.class.getName(), false).where("IPAddress").eq(ipAddress).result(null);
        } catch (OWBOMNotFoundException e) {
            equipment = new EquipmentManager();
            equipment.storeProperty("IPAddress", ipAddress);
        }
        equipment.storeProperty("Name", name == null ? ipAddress : name);
        equipment.storeProperty("Discovery-Profile", profileOid);
        return Inventory.save(equipment);
    }

    @Override
    public String getPrimaryIPAddress(IOWBOMClient bom, String equipmentOid) {
        InvObject equipment = Inventory.get(equipmentOid);
        return equipment == null ? null : (String) equipment.readProperty("IPAddress");
    }

    @Override
    public String findEndPointOid(String equipmentOid, String name) {
        for (InvObject object : Inventory.all()) {
            if ("EndPoint".equals(object.getType()) && equipmentOid.equals(object.readProperty("Equipment"))
                    && name != null && name.equals(object.readProperty("Name"))) {
                return object.getOID();
            }
        }
        return null;
    }

    @Override
    public void discoverResource(String equipmentOid, String discoveryProfileOid) {
        InvObject equipment = Inventory.get(equipmentOid);
        equipment.storeProperty("Discovery-Profile", discoveryProfileOid);
        equipment.storeProperty("Discovered", Boolean.TRUE);
    }

    /** The host's device discovery: the task's target is the discovery profile, its user data the device address. */
    public static class DiscoveryTask extends RunnableTaskAdapter {
        private static final long serialVersionUID = 1L;

        @Override
        public int execute(ITask57 task, String jobId, IOWBOMClient bom) {
            String ipAddress = (String) task.getUserData().readProperty("TASKDEF-1398805315128_Device-IP-Address");
            if (ipAddress == null) {
                return 6;
            }
            record(ipAddress, null, task.getTargetOID()).storeProperty("Discovered", Boolean.TRUE);
            return 0;
        }
    }

    /** The host's create-resource task: equipment and one end point per "name|type|description|address," entry. */
    public static class CreateResourceTask extends RunnableTaskAdapter {
        private static final long serialVersionUID = 1L;
        private static final String PREFIX = "TASKDEF-1427488143135_";

        @Override
        public int execute(ITask57 task, String jobId, IOWBOMClient bom) {
            IInvObject54 userData = task.getUserData();
            String ipAddress = (String) userData.readProperty(PREFIX + "Mgmt-IP-Address");
            if (ipAddress == null || userData.readProperty(PREFIX + "SysObjectID") == null) {
                return 6;
            }
            EquipmentManager equipment = record(ipAddress, (String) userData.readProperty(PREFIX + "Device-Name"),
                    (String) userData.readProperty(PREFIX + "Discovery-Profile"));
            equipment.storeProperty("SysObjectID", userData.readProperty(PREFIX + "SysObjectID"));
            String ports = (String) userData.readProperty(PREFIX + "Port-List");
            for (String entry : ports == null ? new String[0] : ports.split(",")) {
                if (entry.isEmpty()) {
                    continue;
                }
                String[] fields = entry.split("\\|", -1);
                InvObject endPoint = new InvObject("EndPoint");
                endPoint.storeProperty("Equipment", equipment.getOID());
                endPoint.storeProperty("Name", fields[0]);
                endPoint.storeProperty("IPAddress", fields.length > 3 ? fields[3] : null);
                Inventory.save(endPoint);
            }
            userData.storeProperty(PREFIX + "Equipment-Mgr-OID", equipment.getOID());
            return 0;
        }
    }
}
