// Stand-in for the host platform: a polling session that keeps the results posted to it.
package com.obviro.polling;

import java.util.ArrayList;
import java.util.List;

public class PollingSession implements IPollingSession {
    private final IPollingEngine engine;
    private final String subscriptionOid;
    private final List<IPollingResult> results = new ArrayList<>();

    public PollingSession(IPollingEngine engine, String subscriptionOid) {
        this.engine = engine;
        this.subscriptionOid = subscriptionOid;
    }

    @Override
    public IPollingEngine getEngine() {
        return engine;
    }

    @Override
    public String getSubscriptionOID() {
        return subscriptionOid;
    }

    @Override
    public synchronized void postResult(IPollingResult result) {
        results.add(result);
    }

    public synchronized List<IPollingResult> getResults() {
        return new ArrayList<>(results);
    }
}
