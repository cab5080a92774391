/*
 * Serializable bean for one Heat template output, holding its name, description and type.
 */
package com.obviro.openstack.heat.template.domain;

import com.google.common.base.Objects;

import java.io.Serializable;

public class HeatOutput implements Serializable {

	private static final long serialVersionUID = -2389034418870345218L;

	private String name;

	private String description;

	private String type;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * omitNullValues drops unset fields, so an output with only a name prints as
	 * HeatOutput{name=...}.
	 */
	public String toString() {
		return Objects.toStringHelper(this)
				.omitNullValues()
				.add("name", name)
				.add("description", description)
				.add("type", type)
				.toString();
	}
}
