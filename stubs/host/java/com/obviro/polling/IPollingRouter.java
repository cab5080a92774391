// Stand-in for the host platform: assigns a subscription's targets to partitions.
package com.obviro.polling;

import com.obviro.common.exception.OWUserException;

import oware.polling.PollingSubscription;

import java.util.Collection;
import java.util.Map;

public interface IPollingRouter {
    Map<String, Collection<IPollingTarget>> assignTargets(PollingSubscription subscription, Collection<IPollingTarget> targets) throws OWUserException;
}
