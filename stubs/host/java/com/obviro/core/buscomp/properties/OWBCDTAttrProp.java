// Stand-in for the host platform: the editor properties of an attribute.
package com.obviro.core.buscomp.properties;

public enum OWBCDTAttrProp {
    HIDDEN, MANDATORY, NOT_WRITEABLE, AFFECTS_EDITS
}
