// Stand-in for the host platform: a worker that polls a batch of targets in a session.
package com.obviro.polling;

import com.obviro.runtime.OWBaseBean;

import java.util.List;
import java.util.Map;

public interface IPollingBatchWorker {
    void configure(OWBaseBean config) throws IllegalArgumentException;

    Map<String, IPollingAttributeDef> createAttributeDefs();

    void executeWork(IPollingSession session, List<IPollingTarget> targets) throws Exception;

    int getBatchSize();

    void registerExecutionSkip(IPollingEngine engine, String subscriptionOid, List<IPollingTarget> targets);
}
