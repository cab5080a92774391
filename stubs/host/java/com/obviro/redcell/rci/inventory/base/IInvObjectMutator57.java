// Stand-in for the host platform: an inventory object as the editor sees it, attribute by attribute.
package com.obviro.redcell.rci.inventory.base;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;

public interface IInvObjectMutator57 {
    OWBCDTAttribute getAttribute(String name);
}
