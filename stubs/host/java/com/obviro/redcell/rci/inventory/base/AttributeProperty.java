// Stand-in for the host platform: the properties of an attribute definition.
package com.obviro.redcell.rci.inventory.base;

public enum AttributeProperty {
    HIDDEN
}
