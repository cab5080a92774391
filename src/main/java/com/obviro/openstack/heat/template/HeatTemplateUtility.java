/*
 * Loads Heat template text from an http(s) URL or a local file path, checks its declared
 * heat_template_version against a system-property list, and turns a parsed template into an
 * inventory entity-type schema. buildSchema parses the contents through HeatTemplateParser,
 * creates a new schema when none is passed, and then adds or updates one attribute per parameter
 * and one per output. It then makes sure a stack id attribute exists and deletes earlier
 * attributes that this pass did not produce. Each attribute name is the schema's definition name,
 * an underscore, and the Heat name with its underscores turned into hyphens.
 */
package com.obviro.openstack.heat.template;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.openstack.heat.interfaces.IHeatDefs;
import com.obviro.openstack.heat.interfaces.IHeatTemplateUtility;
import com.obviro.openstack.heat.template.domain.HeatOutput;
import com.obviro.openstack.heat.template.domain.HeatParameter;
import com.obviro.openstack.heat.template.domain.HeatTemplate;
import com.obviro.redcell.rci.inventory.base.AttributeProperty;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.IInvAttributeType57;
import com.obviro.redcell.rci.inventory.base.IInvEntityType57;
import com.obviro.rest.nfv.api.lifecycle.LifecycleTask;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HeatTemplateUtility implements IHeatTemplateUtility {
	static private Logger log4j = Logger.getLogger(HeatTemplateUtility.class);
	
	public HeatTemplateUtility() {}
	
	@Override
	public HeatTemplate getHeatTemplate(String url) throws Exception {
		String contents = loadTemplateContents(url);
		
		// extract the parameters
		return parseTemplate(contents);
	}
	
	@Override
	public HeatTemplate parseTemplate(String contents) throws Exception {
		return HeatTemplateParser.getTemplate(contents);
	}

	@Override
	public boolean isValidHeatTemplate(String url, String contents) throws OWUserException {
		
		if (contents == null) {
			throw new OWUserException(	IHeatDefs.INVALID_HEAT_TEMPLATE, 
										IHeatDefs.MSG_CATEGORY, 
										new String[] {url} );
		}
			
		String version=null;
		// The pattern needs digit groups joined by hyphens, so "heat_template_version: 2013-05-23"
		// captures "2013-05-23". Contents with no such line fall through to INVALID_HEAT_TEMPLATE.
		Pattern              re = Pattern.compile("heat_template_version:\\s+(\\d+\\-\\d+\\-\\d+)");
		Matcher              m  = re.matcher(contents);
		
		if (m.find()) {
			version = m.group(1);
			
			// Entries are split on commas and trimmed, so "2013-05-23, 2014-10-16" accepts either
			// version. If the property is unset or nothing matches, INVALID_HEAT_VERSION is thrown
			// with both the url and the version.
			String versions = System.getProperty(IHeatDefs.PROP_SUPPORTED_HEAT_VERSIONS);
			if (versions != null) {
				StringTokenizer tokenizer = new StringTokenizer(versions, ",");
				while (tokenizer.hasMoreTokens()) {
					String item = tokenizer.nextToken().trim();
					if (version.equals(item)){
						return true;
					}
				}
			}
			throw new OWUserException(	IHeatDefs.INVALID_HEAT_VERSION, 
										IHeatDefs.MSG_CATEGORY, 
										new String[] {url, version} );
		}

		throw new OWUserException(	IHeatDefs.INVALID_HEAT_TEMPLATE, 
									IHeatDefs.MSG_CATEGORY, 
									new String[] {url} );
	}

	
	@Override
	public IInvEntityType57 buildSchema(LifecycleTask task, IInvEntityType57 schema, String contents) throws Exception {

		HeatTemplate template = HeatTemplateParser.getTemplate(contents);
		
		String schemaOid = schema != null ? schema.getOID() : null;

		boolean isNew = schema == null;
		
		// The task URL serves as the schema label when the task has no name.
		String label = task.getName() != null ? task.getName() : task.getTaskUrl();
		
		if (isNew) {
			try {
				IDSObjectMgr57 objMgr = Factory.getInstance(IDSObjectMgr57.class);
				schema = (IInvEntityType57) objMgr.createInvObject("RCDSI-EntityTypeDefinition");
			}
			catch (Exception e) {
				throw e;
			}
			
			// unique definition name for this definition
			String definitionName = "HeatLCE" + "-" + System.currentTimeMillis();   
			// This definition name also becomes the prefix of every attribute name built below.
			schema.setDefinitionName(definitionName);
			schema.setLabel(label);
			schema.setDescription(template.getDescription());
			
			if (schemaOid != null) {
				schema.setOID(schemaOid);
			}
		}

		
		// The names are read before any attribute is created or updated, so the final loop can
		// delete only attributes that existed before this pass.
		List<String> existingNames = schema.getAttributeNames();
		List<String> currentNames = Lists.newArrayList();
		
		List<HeatParameter> params = template.getParameters();
		for (HeatParameter p: params) {
			currentNames.add(createAttribute(schema, p));
		}

		List<HeatOutput> outputs = template.getOutputs();
		for (HeatOutput o: outputs) {
			currentNames.add(createOutputAttribute(schema, o));
		}
		
		// look for stack_id reference
		List<String> attrList = schema.getAttributeNames();
		boolean hasStackId = false;
		// The first attribute ending in an underscore plus STACK_ID_ATTRIBUTE counts as the stack
		// id. It is added to currentNames so the cleanup keeps it; only when none is found is a
		// hidden string output attribute created.
		for (String attr: attrList) {
			if (attr.endsWith("_" + IHeatDefs.STACK_ID_ATTRIBUTE)) {
				hasStackId = true;
				currentNames.add(attr);
				break;
			}
		}
		if (!hasStackId) {
			HeatOutput stackId = new HeatOutput();
			stackId.setName(IHeatDefs.STACK_ID_ATTRIBUTE);
			stackId.setType("string");
			stackId.setDescription("stack instance identifier");
			currentNames.add(createOutputAttribute(schema, stackId));
		}

		// This drops attributes that are no longer generated, such as one for a parameter that was
		// removed from the template.
		for (String attrName: existingNames) {
			if (!currentNames.contains(attrName)) {
				schema.deleteAttributeDefinition(attrName);
			}
		}
		
		return schema;
	}

	/**
	 * Creates an attribute in the schema for the specified Heat Parameter 
	 * 
	 * @param definition
	 *            - the ECIM schema to modify
	 * @param param
	 *            - the parameter to which we are creating an attributes
	 */
	private String createAttribute(IInvEntityType57 definition, HeatParameter param) {

		String paramDataType = param.getType();

		// 1 = string, 9 = number, 7 = boolean
		int dataType=1;
		// Any type other than these three keeps the default string code; for example
		// "comma_delimited_list" stays 1.
		switch (paramDataType){
		case "number":
			dataType = 9;
			break;
		case "string":
			dataType = 1;
			break;
		case "boolean":
			dataType = 7;
			break;
		default:
			break;
		}

		// With definition name "HeatLCE-123" and parameter "flavor_name", this gives
		// "HeatLCE-123_flavor-name".
		String attrName = definition.getDefinitionName() + "_" + param.getName().replace("_", "-");

		IInvAttributeType57 attrDef = definition.getAttributeDefinition(attrName);
		// An existing attribute is reused so repeated builds update it in place, and its data type
		// is reset if the template changed the parameter's type.
		if (attrDef == null) {
			attrDef = definition.createAttributeDefinition(dataType);
		}
		else if (attrDef.getDataType() != dataType) {
			attrDef.setDataType(dataType);
		}
		
		// Capitalises the first letter and turns underscores into spaces, so "flavor_name" becomes
		// "Flavor name".
		String label = param.getName().substring(0, 1).toUpperCase() + param.getName().substring(1).replace('_', ' ');
		String description = param.getDescription();
		// A description starting with "$" is replaced by the label, and the attribute is marked
		// hidden.
		if (description != null && description.startsWith("$")) {
			description = label;
			attrDef.setProperty(AttributeProperty.HIDDEN, true);
		}
		
		attrDef.setAttrName(attrName);
		attrDef.setLabel(label);
		attrDef.setDescription(description);
		attrDef.setDefaultValue(param.getDefaultValue());

		definition.updateAttributeDefinition(attrDef);

		return attrDef.getAttrName();
	}


    /**
     * Creates an attribute in the schema for the specified Heat Output 
     *
     * @param definition
     *            - the ECIM schema to modify
     * @param output
     *            - the output to which we are creating an attribute
     */
    private String createOutputAttribute(IInvEntityType57 definition, HeatOutput output) {

        // string data type
        int dataType=1;
        
        // Output attributes are always string-typed and hidden, and get no default value. An
        // existing attribute's data type is left unchanged.
        String attrName = definition.getDefinitionName() + "_" + output.getName().replace("_", "-");

        IInvAttributeType57 attrDef = definition.getAttributeDefinition(attrName);
        if (attrDef == null) {
            attrDef = definition.createAttributeDefinition(dataType);
        }

        String label = output.getName().substring(0, 1).toUpperCase() + output.getName().substring(1).replace('_', ' ');
        String description = output.getDescription();

        attrDef.setAttrName(attrName);
        attrDef.setLabel(label);
        attrDef.setDescription(description);
        attrDef.setProperty(AttributeProperty.HIDDEN, true);

        definition.updateAttributeDefinition(attrDef);

        return attrDef.getAttrName();
    }

    /**
     * Load Heat Template contents from a URL or a local file
     * 
     * @param url
     *            - template URL
     * @throws OWUserException
     */
    private String loadTemplateContents(String url) throws Exception {
        BufferedReader in = null;
        String         contents = null;
        
        try {
            StringBuilder  builder = new StringBuilder();
            if (url == null) {
                // A null url yields empty contents, not an error.
                return builder.toString();
            }

            // The "http" prefix also matches "https" URLs.
            if (url.startsWith("http")) {
                URL location = new URL(url);
                in = new BufferedReader(new InputStreamReader(location.openStream()));
            } else {
            	 // A "${name}" placeholder is resolved from system properties. For example,
            	 // "${TEMPLATE_DIR}/stack.yaml" with TEMPLATE_DIR=/opt/t becomes
            	 // "/opt/t/stack.yaml". If the property is unset, the value falls back to the tag
            	 // itself, leaving the path unchanged.
            	 Pattern              re = Pattern.compile("(\\$\\{\\S+\\})");
                 Matcher              m  = re.matcher(url);
                 
                 // look for system property that completes the file url.
                 if (m.find()) {
                	 String tag  = m.group(0);
                	 String prop = tag.substring(2, tag.length() - 1);
                	 String value = System.getProperty(prop, tag);
                	 // quoteReplacement makes any "$" or "\" in the property value be inserted
                	 // literally. replaceAll writes that one value over every placeholder match.
                	 url = m.replaceAll(Matcher.quoteReplacement(value));
                 }
                 
                 FileInputStream fis = new FileInputStream(url);
                 in = new BufferedReader(new InputStreamReader(fis));
            }
            
            String  inputLine = null;
            while((inputLine = in.readLine()) != null) {
                // Each line read gets "\n" appended, so line endings are normalised to LF and
                // non-empty contents always end with a newline.
                builder.append(inputLine+"\n");
            }

            contents = builder.toString();
            in.close();
        } catch (FileNotFoundException e1) {
            log4j.warn("File not found: " + e1.getMessage());
            // Backslashes in the path are shown as forward slashes in the error arguments.
            throw new OWUserException(	IHeatDefs.TEMPLATE_NOT_FOUND, 
            							IHeatDefs.MSG_CATEGORY, 
            							new String[] {url.replace('\\','/')});
        } catch (Exception e) {
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return contents;
    }

}
