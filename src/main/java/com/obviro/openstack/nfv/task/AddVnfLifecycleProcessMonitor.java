/*
 * Task that hooks a server boot monitor onto the lifecycle process monitor of a VNF and event
 * type. It reads its inputs from the task's user data under prefixed attribute names and reports
 * every missing required input to the job. It then builds the monitor through
 * OSMonitorBuilders.boot() and registers it as a job listener. It returns once the listener is
 * added and does not wait on the server itself.
 */
package com.obviro.openstack.nfv.task;

import com.obviro.common.binder.Factory;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.buscomp.datatransport.OWBCDTObjectValidationError;
import com.obviro.core.buscomp.interfaces.IOWBCDTValidationError;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.lifecycle.interfaces.IJobStateMonitor;
import com.obviro.nfv.lifecycle.notification.interfaces.ILifecycleProcessManager;
import com.obviro.nfv.lifecycle.notification.interfaces.ILifecycleProcessMonitor;
import com.obviro.nfv.record.interfaces.IVimInstanceManager;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.nfv.lifecycle.monitor.builder.OSMonitorBuilders;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;
import com.obviro.rest.nfv.api.record.VIM;

import org.apache.log4j.Logger;

public class AddVnfLifecycleProcessMonitor extends RunnableTaskAdapter implements IOpenStackDefs {

	private static Logger log4j = Logger.getLogger(AddVnfLifecycleProcessMonitor.class);

	
	/**
	 * Every attribute name below is this prefix plus a field name, and readProperty looks up user
	 * data by that full name.
	 */
	private static final String PREFIX = "TASKDEF-1453419530533_";
	
	private static final String TASK_ATTR_VNF_RECORD	= PREFIX + "Vnf-Record";
	private static final String TASK_ATTR_VDU_RECORD	= PREFIX + "Vdu-Record";
	private static final String TASK_ATTR_VIM_ID		= PREFIX + "Vim-Id";
	private static final String TASK_ATTR_SERVER_ID	= PREFIX + "Server-Id";
	private static final String TASK_ATTR_PROCESS_TYPE	= PREFIX + "Process-Type";
	private static final String TASK_ATTR_EVENT_TYPE	= PREFIX + "Lifecycle-Event-Type";
	private static final String TASK_ATTR_MATCH_PATTERN	= PREFIX + "Match-Pattern";
	private static final String TASK_ATTR_NAMESPACE		= PREFIX + "Namespace";

	
	public int execute(ITask57 task, String jobId, IOWBOMClient bom) throws Exception {

		log4j.info("-------------------------------------");
		log4j.info(" Adding openstack job state listener ");
		
		IInvObject70 userData = (IInvObject70)task.getUserData();

		try {
			
			// If the task has no user data, this first read throws a NullPointerException, which
			// the handler below reports as a failure to retrieve the task's input values.
			String namespace = (String) userData.readProperty(TASK_ATTR_NAMESPACE);
			String serverId  = (String) userData.readProperty(TASK_ATTR_SERVER_ID);
			String vnfId = (String) userData.readProperty(TASK_ATTR_VNF_RECORD);
			String vduId = (String) userData.readProperty(TASK_ATTR_VDU_RECORD);
			String process	 = (String) userData.readProperty(TASK_ATTR_PROCESS_TYPE);
			String eventType = (String) userData.readProperty(TASK_ATTR_EVENT_TYPE);
			String matchPattern = (String) userData.readProperty(TASK_ATTR_MATCH_PATTERN);
			String vimOid = (String) userData.readProperty(TASK_ATTR_VIM_ID);
			
			IVimInstanceManager vimMgr = Factory.getInstance(IVimInstanceManager.class);
			// The VIM is looked up before the checks, so the VIM check can reject both a missing
			// id and an id that finds no VIM.
			VIM vim = vimMgr.get(vimOid);
			
			// Every check runs before returning, so the job gets one error per missing input
			// rather than only the first.
			boolean error = false;
			
			if (serverId == null || serverId.isEmpty()) {
				Jobs.error(jobId, "com.obviro.nfv.message", 1, new Object[] {"No server-id to monitor!"});
				error = true;
			}
			
			if (namespace == null || namespace.isEmpty()) {
				Jobs.error(jobId, "com.obviro.nfv.message", 1, new Object[] {"No namespace!"});
				error = true;
			}
			
			if (eventType == null || eventType.isEmpty()) {
				Jobs.error(jobId, "com.obviro.nfv.message", 1, new Object[] {"No event type!"});
				error = true;
			}
			
			if (vimOid == null || vimOid.isEmpty() || vim == null) {
				Jobs.error(jobId, "com.obviro.nfv.message", 1, new Object[] {"No VIM provided!"});
				error = true;
			}
			
			if (vnfId == null || vnfId.isEmpty()) {
				Jobs.error(jobId, "com.obviro.nfv.message", 1, new Object[] {"No VNF provided!"});
				error = true;
			}
			
			if (vduId == null || vduId.isEmpty()) {
				Jobs.error(jobId, "com.obviro.nfv.message", 1, new Object[] {"No VDU provided!"});
				error = true;
			}
			
			// This validation failure returns without closing the job, unlike the exception paths
			// below, which call Jobs.close.
			if (error) {
				return 6;
			}
			
			log4j.info(" VIM        : " + vim.getUrl());
			log4j.info(" Vnf-Id     : " + vnfId);
			log4j.info(" Namespace  : " + namespace);
			log4j.info(" Server-Id  : " + serverId);
			log4j.info(" Process    : " + process);
			log4j.info(" Event Type : " + eventType);
			log4j.info("-------------------------------------");

		
			// valueOf needs the exact constant name. An unknown name throws
			// IllegalArgumentException, which the Throwable handler reports.
			LifecycleEventType lceType = LifecycleEventType.valueOf(eventType);
			ILifecycleProcessManager pm = Factory.getInstance(ILifecycleProcessManager.class);
			
			// A null monitor here makes addJobListener throw a NullPointerException, which the
			// NullPointerException handler catches.
			ILifecycleProcessMonitor monitor = pm.get(vnfId, lceType);
			 
	
			// process is only logged and never passed on. matchPattern is passed to the builder
			// unchecked and may be null.
			IJobStateMonitor job = OSMonitorBuilders.boot()
				.vim(vim)
				.namespace(namespace)
				.vduId(vduId)
				.vnfId(vnfId)
				.serverId(serverId)
				.matchPattern(matchPattern)
				.build();
			
			monitor.addJobListener(job);
			
			return 0;
		
		}
		catch (NullPointerException e) {
			// The message depends on whether the user data object itself was null or whether a
			// value read from it was.
			Jobs.log(jobId, 5, "com.obviro.nfv.message", 6, userData == null ? "An Error has occured retreving this task's input values." : "One or more input values are NULL.", e);
			e.printStackTrace();
			Jobs.close(jobId, false);
			return 6;		
		}
		catch (Throwable t) {
			// When the throwable has no message, its toString becomes the text and the throwable
			// is attached. Otherwise the message is logged with no throwable.
			Jobs.log(jobId, 5, "com.obviro.nfv.message", 1, t.getMessage() == null ? t.toString() : t.getMessage(), t.getMessage() == null ? t : null);
			t.printStackTrace();
			Jobs.close(jobId, false);
			return 6;
		}

	}

	public IOWBCDTValidationError validate(ITask57 task) throws Exception {

		// Validation is left entirely to the user data object, whose result is cast to the
		// concrete validation error type.
		IInvObject70 invObject = (IInvObject70)task.getUserData();

		OWBCDTObjectValidationError error = (OWBCDTObjectValidationError)(invObject).validate();
		return(error);
	}

}
