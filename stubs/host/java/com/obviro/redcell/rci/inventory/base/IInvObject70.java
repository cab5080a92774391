// Stand-in for the host platform: an inventory object that lists its attributes and validates itself.
package com.obviro.redcell.rci.inventory.base;

import com.obviro.core.buscomp.interfaces.IOWBCDTValidationError;

import java.util.List;

public interface IInvObject70 extends IInvObject54 {
    List<String> getAttributeNames();

    IOWBCDTValidationError validate();
}
