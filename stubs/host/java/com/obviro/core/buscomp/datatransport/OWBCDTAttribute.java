// Stand-in for the host platform: an attribute of an inventory object - value, valid values, editor properties.
package com.obviro.core.buscomp.datatransport;

import com.obviro.core.buscomp.properties.OWBCDTAttrProp;

import java.util.EnumSet;
import java.util.Set;

public class OWBCDTAttribute {
    private final String name;
    private Object value;
    private Set<String> validValues;
    private final Set<OWBCDTAttrProp> properties = EnumSet.noneOf(OWBCDTAttrProp.class);

    public OWBCDTAttribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /** A value is not taken while the attribute is not writeable. */
    public void setValue(Object value) {
        if (!isAttributeProperty(OWBCDTAttrProp.NOT_WRITEABLE)) {
            this.value = value;
        }
    }

    /** Empty text when there is no value. */
    public String getValueAsString() {
        Object current = getValue();
        return current == null ? "" : String.valueOf(current);
    }

    public Set<String> getValidValues() {
        return validValues;
    }

    public void setValidValues(Set<String> validValues) {
        this.validValues = validValues;
    }

    public void setAttributeProperty(OWBCDTAttrProp property, boolean on) {
        if (on) {
            properties.add(property);
        } else {
            properties.remove(property);
        }
    }

    public boolean isAttributeProperty(OWBCDTAttrProp property) {
        return properties.contains(property);
    }
}
