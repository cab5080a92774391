/*
 * Fills in the per-target context that OSServerPollingWorker needs before it can poll; the setup
 * rule names this class as the monitor's target-context rule. For each polling target it follows
 * the target's monitor context to the adaptive service it watches. If that service's definition id
 * is "OpenStackServer", it copies the controller OID and the "Project" and "Server-Id" attributes
 * into a Properties object. It stores that object under OSServerPollingWorker.CONTEXT_KEY, using
 * the key constants the worker reads back in getData.
 */
package com.obviro.openstack.monitor.server;

import com.obviro.common.binder.Factory;
import com.obviro.common.utility.OWLog4JUtil;
import com.obviro.component.oci.transport.OCIMethodParams;
import com.obviro.core.bom.OWBOMAPIException;
import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.core.ejb.ruleengine.OWRuleEngineException;
import com.obviro.polling.IPollingTarget;
import com.obviro.redcell.rci.monitor.IMonitorPollingContext;
import com.obviro.redcell.rci.monitor.InitializeTargetContextParams;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;
import com.obviro.runtime.AbstractRule;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OSServerContextRule extends AbstractRule<OCIMethodParams> {

	private static final Logger log4j = OWLog4JUtil
			.getLogger(OSServerContextRule.class);

	public OSServerContextRule() {
		super();
		lockingType = 8;
	}

	@Override
	public void runRule(OCIMethodParams pParamSet) throws Exception {
		InitializeTargetContextParams params;
		// The request's in-params must be InitializeTargetContextParams; any other type throws
		// ClassCastException out of runRule.
		params = (InitializeTargetContextParams) pParamSet.getRequest()
				.getInParams();
		Collection<IPollingTarget> entityAreaTargets = params
				.getPollingTargets();

		if (entityAreaTargets != null) {
			try {
				// Only OWBOMAPIException is logged and swallowed here; OWRuleEngineException or
				// any other exception escapes runRule.
				populateOpenStackParams(entityAreaTargets);
			} catch (OWBOMAPIException e) {
				log4j.warn("Exception", e);
			}
		}

	}

	/**
	 * @return the ParamSet name
	 */
	public static String getParamSetNameStatic() {
		// Names the parameter-set class this rule accepts, as a fully qualified class name.
		return "com.obviro.component.oci.transport.OCIMethodParams";
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public boolean isWebServiceDeployable() {
		return false;
	}

	/**
	 * Adds rule output parameters to target context
	 * 
	 * @param polledObjectTargets
	 */
	protected void populateOpenStackParams(
			Collection<IPollingTarget> polledObjectTargets)
			throws OWBOMAPIException, OWRuleEngineException {
		// A null or empty collection sets no context on anything.
		if (polledObjectTargets == null || polledObjectTargets.isEmpty()) {
			return;
		}

		String osTarget;
		IPollingTarget target;
		String definitionOID;
		ServiceDefinitionProxy proxy;
		IAdaptiveService57 vmService;
		IMonitorPollingContext ctx;
		Properties props;
		String oid;
		OWBCDTAttribute attribute;
		String tenantName;
		String serverID;
		// The service manager is looked up once and reused for every target in the loop.
		IAdaptiveServiceMgr57 serviceMgr = Factory
				.getInstance(IAdaptiveServiceMgr57.class);
		for (Iterator<IPollingTarget> iter = polledObjectTargets.iterator(); iter.hasNext();) {
			target = iter.next();

			ctx = (IMonitorPollingContext) target.getContext("MonitorCTX");
			// A target without a monitor context gets no properties, and the worker later posts it
			// as unreachable.
			if (ctx == null) {
				log4j.warn("No monitor context for target: "
						+ target.getTargetKey());
				continue;
			}

			oid = ctx.getSubjectOID();
			tenantName = null;
			serverID = null;
			props = new Properties();
			// With a null subject OID, or a service that is not an OpenStack server, an empty
			// Properties object is still stored below. The worker then finds no controller and
			// reports the target unavailable.
			if (oid != null) {
				try {
					vmService = serviceMgr.getService(oid);

					definitionOID = vmService.getDefinitionOid();
					proxy = ServiceDefinitionMgr
							.getDefinitionProxy(definitionOID);

					// only OpenStack servers get the controller, project and server id
					if (proxy != null
							&& proxy.getId().equals("OpenStackServer")) {
						osTarget = vmService.getTargetOID();

						// Unlike the cases above, this skips the target without storing any
						// context.
						if (osTarget == null) {
							if (log4j.isDebugEnabled()) {
								log4j.debug("No OS Controller for target : "
										+ target.getTargetKey());
							}
							continue;
						}

						props.setProperty(OSServerPollingWorker.OS_TARGET_CONTEXT_KEY, osTarget);

						attribute = vmService.getAttribute("Project");

						if (attribute != null) {
							// If an attribute is missing, its key is simply absent. If the
							// attribute exists but its value is null, Properties.setProperty
							// throws NullPointerException, and the catch below skips the target.
							tenantName = (String) attribute.getValue();
							props.setProperty(
									OSServerPollingWorker.TENANT_NAME_CONTEXT_KEY,
									tenantName);
						}

						attribute = vmService.getAttribute("Server-Id");
						if (attribute != null) {
							serverID = (String) attribute.getValue();

							props.setProperty(
									OSServerPollingWorker.SERVER_ID_CONTEXT_KEY,
									serverID);
						}
					}

				} catch (Exception e) {
					// A failure for one target skips it without storing a context, and the loop
					// moves on to the next target.
					log4j.warn("Exception", e);
					continue;
				}
			}
			target.setContext(OSServerPollingWorker.CONTEXT_KEY, props);
		}
	}

}
