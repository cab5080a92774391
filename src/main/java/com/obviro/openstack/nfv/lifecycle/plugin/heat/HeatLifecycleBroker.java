/*
 * Heat-template plug-in for VNF lifecycle events. generateSchema either reuses the stored
 * inventory entity type named by the task or builds one from the task's template, then saves it in
 * an inventory transaction. getTaskContent returns the raw template text. execute gets an
 * OpenStack client for the event's VIM and tenant. It then either tears down the stack whose id is
 * found in the event data, or creates a uniquely named stack from the task's template.
 */
package com.obviro.openstack.nfv.lifecycle.plugin.heat;

import RedCell.RCJobUtil;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.nfv.inventory.util.NFVUtil;
import com.obviro.nfv.lifecycle.api.VnfLifecycleEvent;
import com.obviro.nfv.lifecycle.interfaces.ILifecyclePluginProvider;
import com.obviro.openstack.heat.interfaces.IHeatDefs;
import com.obviro.openstack.heat.interfaces.IHeatStackRunner;
import com.obviro.openstack.heat.interfaces.IHeatTemplateUtility;
import com.obviro.openstack.heat.template.domain.HeatTemplate;
import com.obviro.openstack.nfv.VimUtil;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.IInvEntityType57;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.inventory.base.IInvTxn;
import com.obviro.redcell.rci.inventory.base.InvDataUtilFactory57;
import com.obviro.redcell.rci.inventory.base.InvException;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;
import com.obviro.rest.nfv.api.lifecycle.LifecycleTask;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.rest.nfv.api.record.VnfRecord;

import java.util.List;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;

public class HeatLifecycleBroker implements ILifecyclePluginProvider<VnfLifecycleEvent> {

	private static Logger log4j = Logger.getLogger(HeatLifecycleBroker.class);

	/** 
	 * Generates a Schema from the Task definition and its heat template URL,
	 * unless one already exists and no reload is requested.
	 */
	public IInvEntityType57 generateSchema(LifecycleTask task, boolean reload) throws Exception {
		
		// schema stays null when the task has no schema id or the lookup fails, and that null
		// later marks the schema as new.
		IInvEntityType57 schema = null;
		IDSObjectMgr57 objMgr = Factory.getInstance(IDSObjectMgr57.class);		
		String schemaOid = task.getSchemaId();
		
		if (schemaOid != null) {
			try {
				
				schema = (IInvEntityType57) objMgr.getInvObject("RCDSI-EntityTypeDefinition", schemaOid);
				
				// return if exists and reload not requested
				if (!reload && schema != null) {
					return schema;
				}
				
			}
			catch (Exception e) {
				// A failed lookup is only logged, so the method goes on as if no stored schema
				// existed and builds a fresh one.
				log4j.warn("Failed to retrieve schema: " + schemaOid);
			}
		}
		
		// Taken before buildSchema reassigns schema, so only schemas not found in inventory get
		// their label made unique.
		boolean isNew = (schema == null);
		
		try {
			
			IHeatTemplateUtility heatUtil = Factory.getInstance(IHeatTemplateUtility.class);

			String url = task.getTaskUrl();
						
			HeatTemplate template = heatUtil.getHeatTemplate(url);
			heatUtil.isValidHeatTemplate(url,template.getContents());
			//isValidHeatTemplate should throw an exception if the template at url is invalid
			//any exceptions should be caught by the top exception handlers	
			
			schema = heatUtil.buildSchema(task, schema, template.getContents());
			
			if (schemaOid != null) {
				// The saved object keeps the task's schema id even when the schema was built from
				// scratch.
				schema.setOID(schemaOid);
			}
			
			schema.setCategory("NFV-Lifecycle"); 			
	
			// make it unique
			try {
				if (isNew) {
					
					String label = schema.getLabel();
					int counter = 1;
					String tempLabel;
					
					// Each suffix is added to the original label, not the last attempt: if "fw" is
					// taken, "fw-1" is tried, then "fw-2", until isUniqueLabel accepts one.
					while (! schema.isUniqueLabel()) {
						tempLabel = String.format("%s-%d", label, counter++); 
						schema.setLabel(tempLabel);
					}
				}
				
				IOWBOMClient bom = Factory.getInstance(IOWBOMClient.class);
				IInvTxn invTxn = (IInvTxn) InvDataUtilFactory57.createInvTxn(bom);
				
				// The save only queues the schema on invTxn; nothing is written until execute
				// runs.
				objMgr.saveInvObject(schema, invTxn, null);
				invTxn.execute();
				invTxn.setNotifyDSIRefreshRequested();

				return schema;
			} 
			catch (InvException e) {
				// Inventory errors are passed on without a local log line; the outer handlers
				// below still catch them.
				throw e;
			} 
			catch (Exception e) {
				log4j.warn("Failed to save schema for heat template: ", e);
				throw e;
			}
		}
		catch (OWUserException e) {
			// the existing schema is good as a fallback
			if (schema != null) {
				log4j.warn("Failed to generate/update schema: " + e.toString());
				return schema;
			}
			log4j.error("OWUserException getting HEAT Schema -", e);
			throw e;
		}
		catch (Exception e) {
			
			log4j.error("Exception getting HEAT Schema -", e);
			
			throw e;
		}
	}

	/** 
	 * Returns the contents of the heat template at the task's URL.
	 */
	public String getTaskContent(LifecycleTask task) throws Exception {
		
		// Unlike generateSchema, the template is not validated here; its contents are returned as
		// fetched.
		IHeatTemplateUtility heatUtil = Factory.getInstance(IHeatTemplateUtility.class);
		String url = task.getTaskUrl();		
		HeatTemplate template = heatUtil.getHeatTemplate(url);
		
		return template.getContents();
	}


	/** 
	 * Processes a provided Lifecycle event against the designated VIM,
	 * reporting progress under the event's JobId.
	 */
	@Override
	public boolean execute(VnfLifecycleEvent event) throws Exception {
	
		log4j.info("-----------------------------------------------------");
		log4j.info(" HEAT PLUG-IN EXECUTING EVENT: " + event.getEventType());
		log4j.info("-----------------------------------------------------");

		String jobId = event.getJobId();
		
		try {
			
			VIM vim = event.getVim();
			VnfRecord vnf = event.getVnfRecord();
			
			// When the VNF record has no namespace, the client is scoped to the "admin" tenant.
			String tenant = vnf.getNamespace() == null ? "admin" : vnf.getNamespace();
			
			OSClient os = VimUtil.getOsClient(vim, tenant, jobId);
			
			if (os == null) {
				// Without a client the event fails here, and this method writes no job status.
				return false;
			}
			
			IHeatStackRunner heatRunner = Factory.getInstance(IHeatStackRunner.class, os);
			heatRunner.setJobId(event.getJobId());
			
			IInvObject70 userData = event.getEventData();
			LifecycleEventType eventType = event.getEventType();
			
			if (LifecycleEventType.TERMINATE.equals(eventType)) {
				
				// Termination needs neither the lifecycle task nor its template, only a stack id
				// from the event data. That id is null when no attribute matches.
				String stackId = mineStackId(userData);
				
				return heatRunner.terminateStack(stackId);
			}
			
			LifecycleTask task = event.getLifecycleTask();
			String url = task.getTaskUrl();
			
			IHeatTemplateUtility heatUtil = Factory.getInstance(IHeatTemplateUtility.class);
			
			HeatTemplate heatTemplate = heatUtil.getHeatTemplate(url);
			
			// The UUID keeps stack names distinct per run. Example: VNF "edge fw" becomes "edge
			// fw-<uuid>", then "edge_fw-<uuid>"; spaces are replaced after formatting.
			String name = String.format("%s-%s", vnf.getName(), NFVUtil.generateUUID()).replace(' ', '_').trim();
			// Pipe-separated message parameters: task name, event type, VIM URL.
			String msgParams = String.format("%s|%s|%s", task.getName(), event.getEventType(), vim.getUrl()); 
						
			// Progress is logged before the stack is created, so the job shows the attempt even if
			// creation fails.
			RCJobUtil.LogJobStatus(jobId, IHeatDefs.MSG_CATEGORY, 2, IHeatDefs.STACK_EXECUTE, msgParams, heatTemplate.getDescription());
			
			boolean success = heatRunner.createStack(name, heatTemplate, userData);
			
			return success;
		}
		catch (Exception e) {
			throw e;
		}
		
		
	}

	
	/** 
	 * Returns the value of the first attribute whose name ends in '_stack-id'.
	 */
	private String mineStackId(IInvObject70 eventData) {
		
		// The first matching name in list order wins. A null name list or no match gives null.
		List<String> attrNames = eventData.getAttributeNames();
		
		if (attrNames != null) {
			for (String attr : attrNames) {
				if (attr.endsWith("_stack-id")) {
					return (String)eventData.readProperty(attr);
				}
			}
		}
		
		return null;
	}

}
