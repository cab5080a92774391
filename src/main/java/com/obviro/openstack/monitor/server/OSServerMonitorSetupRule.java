package com.obviro.openstack.monitor.server;

import com.obviro.common.utility.OWLog4JUtil;
import com.obviro.component.oci.transport.OCISetupParams;
import com.obviro.core.message.OWMSGQuery;
import com.obviro.redcell.rci.monitor.InitializeTargetContextParams;
import com.obviro.redcell.rci.monitor.MonitorTypeAPI;
import com.obviro.runtime.AbstractRule;

import org.apache.log4j.Logger;

/**
 * Rule that registers a monitor definition with the monitoring infrastructure.
 */
public class OSServerMonitorSetupRule extends AbstractRule<OCISetupParams> {

	/**
	 * static logger
	 */
	static final Logger log4j = OWLog4JUtil
			.getLogger(OSServerMonitorSetupRule.class);

	/**
	 * Default constructor
	 */
	public OSServerMonitorSetupRule() {
		super();
		lockingType = 8;
	}

	/**
	 * Execute the rule
	 */
	public void runRule(OCISetupParams pParamSet) throws Exception {
		// Success is set only after every step completes. Any exception is logged and leaves the
		// success flag unset.
		try {
			// represents the monitor type definition
			final MonitorTypeAPI _apiDefEvent = (MonitorTypeAPI) pParamSet
					.getDefinitionEvent();

			// define the monitor type's properties
			_apiDefEvent.setMonitorTypeID("OSServerMonitor"); //$NON-NLS-1$
			// The display name and description are messages 1 and 2 of the worker's message
			// category.
			_apiDefEvent.setDisplayName(OWMSGQuery.fetchMessage(
					OSServerPollingWorker.MSG_CAT_STR, 1L));
			_apiDefEvent.setDescription(OWMSGQuery.fetchMessage(
					OSServerPollingWorker.MSG_CAT_STR, 2L));
			_apiDefEvent.setDropInFormClassName("");

			// indicate what OW object types this monitor can be applied to
			_apiDefEvent.getSupportedEntityTypes().add("SC_Service");

			// set the worker class that does the polling
			_apiDefEvent
					.setWorkerClassName("com.obviro.openstack.monitor.server.OSServerPollingWorker");
			_apiDefEvent
					.setRouterClassName("com.obviro.openstack.monitor.server.OSPollingRouter");

			// The worker, router and context rule are bound by fully qualified class-name strings.
			// Renaming or moving those classes breaks registration without any compile error.
			final InitializeTargetContextParams _ctxParams = new InitializeTargetContextParams();
			_ctxParams
					.set_OW_RuleName("com.obviro.openstack.monitor.server.OSServerContextRule");
			_apiDefEvent.setInitializeTargetContext(_ctxParams);
			pParamSet.setSuccess(true);
		} catch (Exception _e) {
			log4j.error("Setup failed", _e);
		}
	}

	/**
	 * @return the ParamSet name
	 */
	public static String getParamSetNameStatic() {
		return "com.obviro.component.oci.transport.OCISetupParams";

	}

	/**
	 * Rule is not secured
	 */
	public boolean isSecure() {
		return false;
	}

	/**
	 * Cannot invoke as a web service
	 */
	public boolean isWebServiceDeployable() {
		return false;
	}

}
