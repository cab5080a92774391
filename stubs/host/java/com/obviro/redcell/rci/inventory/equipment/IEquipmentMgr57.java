// Stand-in for the host platform: reads equipment records and their end points.
package com.obviro.redcell.rci.inventory.equipment;

import com.obviro.core.bom.IOWBOMClient;

public interface IEquipmentMgr57 {
    String getPrimaryIPAddress(IOWBOMClient bom, String equipmentOid) throws Exception;

    String findEndPointOid(String equipmentOid, String name) throws Exception;
}
