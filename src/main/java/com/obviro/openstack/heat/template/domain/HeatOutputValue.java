/*
 * Holds one output of a stack as a key, a value and a description, and is Serializable. The fields
 * use snake_case names, but the accessors expose them as getKey/getValue and setKey/setValue.
 * toString drops null fields.
 */
package com.obviro.openstack.heat.template.domain;

import com.google.common.base.Objects;

import java.io.Serializable;

public class HeatOutputValue implements Serializable {

	private static final long serialVersionUID = 1937250495078935708L;

	private String output_key;

	private String output_value;

	private String description;
	
	public String getKey() {
        return output_key;
    }

    public String getValue() {
        return output_value;
    }

    public String getDescription() {
        return description;
    }

    public void setKey(String key) {
        this.output_key = key;
    }

    public void setValue(String value) {
        this.output_value = value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String toString() {
        return Objects.toStringHelper(this)
                .omitNullValues()
                .add("output_key", output_key)
                .add("description", description)
                .add("output_value", output_value)
                .toString();
    }
}
