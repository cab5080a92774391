/*
 * Sends every target of the subscription to the partition running the call, so one partition polls
 * them all. The subscription argument is not read.
 */
package com.obviro.openstack.monitor.server;

import com.obviro.broadscope.monitor.MonitorPollingRouter;
import com.obviro.common.exception.OWUserException;
import com.obviro.common.utility.OWAppServerUtility;
import com.obviro.polling.IPollingRouter;
import com.obviro.polling.IPollingTarget;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import oware.polling.PollingSubscription;

public class OSPollingRouter extends MonitorPollingRouter implements
		IPollingRouter {

	private Logger log4j = Logger.getLogger(OSPollingRouter.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obviro.polling.IPollingRouter#assignTargets(oware.polling.PollingSubscription
	 * , java.util.Collection)
	 */
	@Override
	public Map<String, Collection<IPollingTarget>> assignTargets(
			PollingSubscription pDef, Collection<IPollingTarget> pAllTargets)
			throws OWUserException {
		if (log4j.isDebugEnabled()) {
			log4j.debug("assignTargets: entering");
		}

		// The returned map has exactly one entry: the current partition name mapped to the whole
		// target collection, the same instance that was passed in.
		String partition = OWAppServerUtility.getPartitionName();
		Map<String, Collection<IPollingTarget>> routeMap = new HashMap<String, Collection<IPollingTarget>>();
		routeMap.put(partition, pAllTargets);
		return routeMap;
	}

}
