// Stand-in for the host platform: an entity type (schema) and its attribute definitions.
package com.obviro.redcell.rci.inventory.base;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityType extends InvObject implements IInvEntityType57 {
    private String definitionName;
    private String label;
    private String description;
    private String category;
    private final Map<String, AttributeType> definitions = new LinkedHashMap<>();

    public EntityType() {
        super(Inventory.ENTITY_TYPE);
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** No other saved entity type has this label. */
    public boolean isUniqueLabel() {
        for (InvObject other : Inventory.all()) {
            if (other instanceof EntityType && other != this && label.equals(((EntityType) other).label)) {
                return false;
            }
        }
        return true;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public List<String> getAttributeNames() {
        return new ArrayList<>(definitions.keySet());
    }

    public AttributeType getAttributeDefinition(String name) {
        return definitions.get(name);
    }

    public IInvAttributeType57 createAttributeDefinition(int dataType) {
        AttributeType attribute = new AttributeType();
        attribute.setDataType(dataType);
        return attribute;
    }

    public void updateAttributeDefinition(IInvAttributeType57 attribute) {
        definitions.put(attribute.getAttrName(), (AttributeType) attribute);
    }

    public void deleteAttributeDefinition(String name) {
        definitions.remove(name);
    }

    public static class AttributeType implements IInvAttributeType57 {
        private String name;
        private int dataType;
        private String label;
        private String description;
        private String defaultValue;
        private final Set<AttributeProperty> properties = EnumSet.noneOf(AttributeProperty.class);

        public String getAttrName() {
            return name;
        }

        public void setAttrName(String name) {
            this.name = name;
        }

        public int getDataType() {
            return dataType;
        }

        public void setDataType(int dataType) {
            this.dataType = dataType;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public boolean isProperty(AttributeProperty property) {
            return properties.contains(property);
        }

        public void setProperty(AttributeProperty property, boolean on) {
            if (on) {
                properties.add(property);
            } else {
                properties.remove(property);
            }
        }
    }
}
