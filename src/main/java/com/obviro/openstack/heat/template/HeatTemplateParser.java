/*
 * Turns Heat template YAML text into a HeatTemplate and converts stack output maps into
 * HeatOutputValue objects. getTemplate parses with SnakeYAML's SafeConstructor and copies
 * top-level keys onto the template by reflection. It hands the parameters, outputs and resources
 * sections to separate builders and keeps the raw text for stack creation. All field matching goes
 * through findField, which pairs a YAML key with a field's @JsonProperty value or Java name,
 * searching superclasses too. Unknown keys are ignored, section entries whose key starts with "#"
 * or whose value is not a map are dropped, and per-attribute errors are printed while parsing
 * continues.
 */
package com.obviro.openstack.heat.template;

import com.obviro.openstack.heat.template.domain.HeatConstraint;
import com.obviro.openstack.heat.template.domain.HeatOutput;
import com.obviro.openstack.heat.template.domain.HeatOutputValue;
import com.obviro.openstack.heat.template.domain.HeatParameter;
import com.obviro.openstack.heat.template.domain.HeatResource;
import com.obviro.openstack.heat.template.domain.HeatResourceProperty;
import com.obviro.openstack.heat.template.domain.HeatTemplate;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.yaml.snakeyaml.Yaml;
import com.fasterxml.jackson.dataformat.yaml.snakeyaml.constructor.SafeConstructor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class HeatTemplateParser {
	private static Logger log4j = Logger.getLogger(HeatTemplateParser.class);

	public static HeatTemplate getTemplate(String template){
		Yaml yaml = new Yaml(new SafeConstructor());

		// load returns null for an empty document, handled below. A top-level value that is not a
		// mapping fails this cast, and the ClassCastException reaches the caller.
		Map<String,Object> map = (Map<String,Object>) yaml.load(template);
		if (map == null)
			map = Maps.newHashMap(); // an empty document
		
		Map<String,Object> params = (Map<String,Object>)map.get("parameters");
		Map<String,Object> outputs = (Map<String,Object>)map.get("outputs");
		Map<String,Object> resources = (Map<String,Object>)map.get("resources");

		// These sections are built by their own methods below. Listing them here keeps
		// populatePojo from assigning the raw maps to fields of the same name.
		List<String> ignoreList = Lists.newArrayList();
		ignoreList.add("parameters");
		ignoreList.add("outputs");
		ignoreList.add("resources");
		HeatTemplate ht = new HeatTemplate();
		populatePojo(ht,map,null,ignoreList); // Description and heat template version
		
		List<HeatParameter> heatParameters = getParameters(params);
		ht.setParameters(heatParameters);

        List<HeatOutput> heatOutputs = getOutputs(outputs);
        ht.setOutputs(heatOutputs);
        
        List<HeatResource> heatResources = getResources(resources);
        ht.setResources(heatResources);
        
        // The verbatim text is what HeatStackRunner.execute submits to Heat.
        ht.setContents(template);
        return ht;
	}
	
	
	/**
	 * Utility method to convert output.Value to HeatOutputValue
	 */
	public static List<HeatOutputValue> getOutputValues(List<Map<String, Object>> outputList){
        List<HeatOutputValue> valueList = Lists.newArrayList();
        if (outputList != null) {
            for (Map<String, Object> output : outputList) {
            	HeatOutputValue hov = new HeatOutputValue();
            	populatePojo(hov, output, null, null);
            	valueList.add(hov);
            }
        }
        return valueList;
	}

	/**
	 * Each resource key becomes a HeatResource of that name. Its "properties" value is converted
	 * to name/string pairs, and every other attribute is assigned raw. If an assignment fails, for
	 * example on a type mismatch, that attribute is printed and lost while the resource is still
	 * added.
	 */
	private static List<HeatResource> getResources(Map<String,Object> resources){
		List<HeatResource> heatResources =  Lists.newArrayList();
		try{
			//"heat_template_version": "2013-05-23",
			//"description": "A simple server.",
			//"parameters": ...,
			//"resources": ...,

			if (resources!=null){
				for(String name : resources.keySet()){
					if (name.trim().startsWith("#") || !(resources.get(name) instanceof Map))
						continue;
					HeatResource resource = new HeatResource();
					resource.setName(name);
					Map<String,Object> resourceAttrs = (Map<String,Object>)resources.get(name);
					for (String attr : resourceAttrs.keySet()){
						try{
							Object value = resourceAttrs.get(attr);
							Field field=findField(HeatResource.class, attr);
							if (field != null){
								field.setAccessible(true);
								// This tests the field's Java name, so a YAML key mapped through a
								// @JsonProperty alias to the properties field also takes this
								// path.
								if (field.getName().equals("properties")){
									// This is a special case
									Map<String, Object> propertyItems = (Map<String, Object>)value;
									List<HeatResourceProperty> properties = getResourceProperties(propertyItems);
									resource.setProperties(properties);
								}
								else{
									field.set(resource, value);	
								}
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					log4j.debug("\nResource: "+resource.toString());
					heatResources.add(resource);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return heatResources;
	}

	/**
	 * Same layout as getResources, but every attribute is assigned raw.
	 */
	private static List<HeatOutput> getOutputs(Map<String,Object> outputs){
		List<HeatOutput> heatOutputs =  Lists.newArrayList();
		try{
			//"heat_template_version": "2013-05-23",
			//"description": "A simple server.",
			//"outputs": ...,
			//"parameters": ...,
			//"resources": ...,

			if (outputs!=null){
				for(String name : outputs.keySet()){
					if (name.trim().startsWith("#") || !(outputs.get(name) instanceof Map))
						continue;
					HeatOutput ho = new HeatOutput();
					ho.setName(name);
					Map<String,Object> outputAttrs = (Map<String,Object>)outputs.get(name);
					for (String attr : outputAttrs.keySet()){
						try{
							Object value = outputAttrs.get(attr);
							Field field=findField(HeatOutput.class, attr);
							if (field != null){
								field.setAccessible(true);
								field.set(ho, value);	
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					heatOutputs.add(ho);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return heatOutputs;
	}
	
	/**
	 * defaultValue is stored in string form, so YAML "default: 8" (an Integer) becomes "8", and a
	 * missing or null default stays null. HeatStackRunner.getParameterMap reads these defaults.
	 */
	private static List<HeatParameter> getParameters(Map<String,Object> params){
		List<HeatParameter> heatParameters =  Lists.newArrayList();
		try{
			//"parameters": {
			//	  "key_name": {
			//	    "type": "string",
			//	    "label": "Name of key-pair",
			//	    "description": "Name of key-pair to  be used for compute instance",
			//	    "default": "openway-project-user-keypair"
			//    },
			//"vm_name": {"type": "string",  "description": "Instance Name", "default": "owt_test_vm"}
			//	 },
			if (params!=null){
				for(String name : params.keySet()){
					if (name.trim().startsWith("#") || !(params.get(name) instanceof Map))
						continue;
					HeatParameter hp = new HeatParameter();
					hp.setName(name);
					Map<String,Object> paramValues = (Map<String,Object>)params.get(name);
					for (String attr : paramValues.keySet()){
						try{
							// An attribute whose key equals the parameter's own name is skipped.
							if (attr.equals(name))continue;
							Object value = paramValues.get(attr);
							Field field=findField(HeatParameter.class, attr);
							if (field != null){
								field.setAccessible(true);
								if (field.getName().equals("defaultValue")){
									field.set(hp, value == null ? null : String.valueOf(value));	
								}
								else if (field.getName().equals("constraints")){
									List<Map<String, Object>> constraintItems = (List<Map<String, Object>>)value;
									List<HeatConstraint> constraints = getConstraints(constraintItems);
									hp.setConstraints(constraints);
								}
								else{
									field.set(hp, value);												
								}
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					log4j.debug("\nHeat Parameter: "+hp.toString());
					heatParameters.add(hp);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return heatParameters;
	}

	/**
	 * The values of "length" and "range" are nested maps whose keys are flattened onto the
	 * HeatConstraint itself. Example: "length: {min: 6, max: 8}" sets the fields matching min and
	 * max. A null list throws here, getParameters' per-attribute catch prints it, and the
	 * parameter keeps no constraints.
	 */
	private static List<HeatConstraint> getConstraints(List<Map<String, Object>> constraintList){
		List<String> recursiveParams = Lists.newArrayList();
		recursiveParams.add("length");
		recursiveParams.add("range");
		
		// constraints:
		//        - length: { min: 6, max: 8 }
		//          description: Password length must be between 6 and 8 characters.
		//			- allowed_pattern: "[a-z]*"
		//			  description: Password must consist of characters only.

		List<HeatConstraint> constraints = Lists.newArrayList();
		for (Map<String,Object> c: constraintList){
			HeatConstraint hc = new HeatConstraint();
			populatePojo(hc,c,recursiveParams);
			constraints.add(hc);
		}
		
		return constraints;
	}

	
/*
 * propertyItems
 *     {user_data={#!/bin/bash
      apt-get update -y
      apt-get install -y apache2
      cat > /var/www/html/index.html << EOF
      <html>
      <h1>Congratulations, you've successfully launched the AWS CloudFormation sample.</h1>
      </html>
      EOF

      user_data_format=RAW, 
     image=ubuntu-12.04-x86_64]
 * 
 */
	private static List<HeatResourceProperty> getResourceProperties(Map<String, Object> propertyMap){
		List<HeatResourceProperty> properties = Lists.newArrayList();
		for(String name: propertyMap.keySet()){
			if (name.trim().startsWith("#"))
				continue;
			HeatResourceProperty prop = new HeatResourceProperty();
			prop.setName(name);
			Object value = propertyMap.get(name);
			if (value != null)
				prop.setValue(value.toString());
			properties.add(prop);
		}
		return properties;
	}

	
	
	private static void populatePojo(Object pojo, Map<String, Object> yaml, List<String> recursiveParams){
		populatePojo(pojo,yaml,null,recursiveParams);
	}
	
	/**
	 * Ignored keys are skipped. Keys in recursiveParams must hold maps, which are flattened onto
	 * the same object one level deep, since the nested call passes no recursive list. Other keys
	 * are set only when findField finds a match, and assignment failures are dropped without
	 * output. An empty or null map leaves the object untouched.
	 */
	private static void populatePojo(Object pojo, Map<String, Object> yaml, List<String> ignoreList, List<String> recursiveParams){
		if (yaml != null){
			if (yaml.isEmpty()){
				return;
			}
			for( String attr : yaml.keySet() ){
				Object value = yaml.get(attr);
				if (ignoreList != null && ignoreList.contains(attr))
					continue;
				if (recursiveParams!=null && recursiveParams.contains(attr)){
					populatePojo(pojo,(Map<String, Object>) value, null);
				}
				else{
					Field field=findField(pojo.getClass(), attr);
					if (field != null){
						try{
							field.setAccessible(true);
							field.set(pojo,value);
						}
						catch(Exception e){
						}
					}
				}
			}
		}
	}

	
	private static Field findField(Class cls, String jsonName){
		Field[] fields=cls.getDeclaredFields();
		if (fields!=null){
			for (Field field: fields){
				JsonProperty json=field.getAnnotation(JsonProperty.class);
				if (json!=null && jsonName.equals(json.value())){
					return field;
				}
				if (field.getName().equals(jsonName)){
					return field;
				}
			}
		}
		// Not found in the current class.  Try the superclass
		Class superClass = cls.getSuperclass();
		if (superClass!=null && ! superClass.getName().equals("java.lang.Object")){
			return findField(superClass, jsonName);
		}
		return null;
	}
	

}
