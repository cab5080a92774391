// Stand-in for the host platform: reads inventory objects of a type by OID.
package com.obviro.redcell.rci.inventory.base;

import java.util.List;

public interface IDSIManager {
    List<IInvObject54> getInvObjects(String type, List<String> oids) throws InvException;
}
