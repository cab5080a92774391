/*
 * Serializable bean for one Heat template parameter, with name, type, description, default value
 * and a list of constraints.
 */
package com.obviro.openstack.heat.template.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.List;

public class HeatParameter implements Serializable {

	private static final long serialVersionUID = 4711902745329466221L;

	private String name;

	private String type;

	private String description;

	/**
	 * Jackson binds this field to the key "default", since default is a Java keyword and cannot be
	 * a field name.
	 */
	@JsonProperty("default")
	private String defaultValue;

	private List<HeatConstraint> constraints;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setConstraints(List<HeatConstraint> constraints) {
		this.constraints = constraints;
	}

	/**
	 * The default is labelled "default" here too; null fields are left out and constraints print
	 * through the list's own toString.
	 */
	public String toString() {
		return Objects.toStringHelper(this)
				.omitNullValues()
				.add("name", name)
				.add("type", type)
				.add("description", description)
				.add("default", defaultValue)
				.add("constraints", constraints)
				.toString();
	}
}
