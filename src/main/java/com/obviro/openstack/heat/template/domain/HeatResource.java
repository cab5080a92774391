/*
 * Serializable bean for one Heat template resource: a name, a type and its list of properties.
 */
package com.obviro.openstack.heat.template.domain;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.List;

public class HeatResource implements Serializable {

	private static final long serialVersionUID = 6310724781208343307L;

	private String name;

	private String type;

	private List<HeatResourceProperty> properties;

	public void setName(String name) {
		this.name = name;
	}

	public void setProperties(List<HeatResourceProperty> properties) {
		this.properties = properties;
	}

	/**
	 * Properties print in list order through each HeatResourceProperty's toString; null fields are
	 * omitted.
	 */
	public String toString() {
		return Objects.toStringHelper(this)
				.omitNullValues()
				.add("name", name)
				.add("type", type)
				.add("properties", properties)
				.toString();
	}
}
