/*
 * Serializable name/value pair for one property of a Heat resource; toString omits whichever field
 * is null.
 */
package com.obviro.openstack.heat.template.domain;

import com.google.common.base.Objects;

import java.io.Serializable;

public class HeatResourceProperty implements Serializable {

	private static final long serialVersionUID = -5027745230943107446L;

	private String name;

	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return Objects.toStringHelper(this)
				.omitNullValues()
				.add("name", name)
				.add("value", value)
				.toString();
	}
}
