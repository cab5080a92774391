/*
 * Holds a parsed Heat template's version, description, parameters, outputs and resources, plus the
 * raw template text. Jackson binds the first four from the template's keys heat_template_version,
 * description, parameters and outputs. The fields are package-private, so classes in the same
 * package can set them directly as well as through the setters.
 */
package com.obviro.openstack.heat.template.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.List;

public class HeatTemplate implements Serializable {

	private static final long serialVersionUID = -7793506001814428569L;

	/**
	 * Heat template version.
	 */
	@JsonProperty("heat_template_version")
	String version;

	/**
	 * Template description.
	 */
	@JsonProperty("description")
	String description;

	/**
	 * List of input parameters
	 */
	@JsonProperty("parameters")
	List<HeatParameter> parameters;	

	/**
	 * List of template outputs
	 */
	@JsonProperty("outputs")
	List<HeatOutput> outputs;	

	/**
	 * List of Heat Resources
	 */
	List<HeatResource> resources;
	
	@JsonIgnore
	String contents;

	/* Constructor */
	public HeatTemplate() {
	}

	/* Accessors */
	public String getVersion() {
		return version;
	}

	public String getContents() {
		return contents;
	}
	
	public String getDescription() {
		return description;
	}

	public List<HeatParameter> getParameters() {
		return parameters;
	}

	
	public List<HeatResource> getResources() {
		return resources;
	}
	
	public List<HeatOutput> getOutputs() {
		return outputs;
	}
	
	/* Mutator methods */
	public void setVersion(String version) {
		this.version = version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setParameters(List<HeatParameter> parameters) {
		this.parameters = parameters;
	}
	
	
	public void setOutputs(List<HeatOutput> outputs) {
		this.outputs = outputs;
	}


	public void setResources(List<HeatResource> resources) {
		this.resources = resources;
	}


	public void setContents(String contents) {
		this.contents = contents;
	}

	/* toString */
	public String toString() {
		return Objects.toStringHelper(this).omitNullValues()
				.add("description", description)
				.add("version", version)
				.add("parameters", parameters)
				.add("resources", resources)
				.add("outputs", outputs)
				.toString();
	}
}
