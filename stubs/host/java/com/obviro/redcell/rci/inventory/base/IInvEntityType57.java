// Stand-in for the host platform: an entity type (schema) kept in the inventory.
package com.obviro.redcell.rci.inventory.base;

import java.util.List;

public interface IInvEntityType57 extends IInvObject54 {
    String getOID();

    void setOID(String oid);

    String getDefinitionName();

    void setDefinitionName(String name);

    String getLabel();

    void setLabel(String label);

    boolean isUniqueLabel();

    void setDescription(String description);

    void setCategory(String category);

    List<String> getAttributeNames();

    IInvAttributeType57 getAttributeDefinition(String name);

    IInvAttributeType57 createAttributeDefinition(int dataType);

    void updateAttributeDefinition(IInvAttributeType57 attribute);

    void deleteAttributeDefinition(String name);
}
