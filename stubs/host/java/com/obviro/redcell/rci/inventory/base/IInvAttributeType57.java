// Stand-in for the host platform: an attribute definition of an entity type.
package com.obviro.redcell.rci.inventory.base;

public interface IInvAttributeType57 {
    String getAttrName();

    void setAttrName(String name);

    int getDataType();

    void setDataType(int dataType);

    void setLabel(String label);

    void setDescription(String description);

    void setDefaultValue(String value);

    void setProperty(AttributeProperty property, boolean on);
}
