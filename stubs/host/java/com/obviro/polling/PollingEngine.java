// Stand-in for the host platform: the polling engine's target state in memory.
package com.obviro.polling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PollingEngine implements IPollingEngine {
    private final Map<String, Object> states = new ConcurrentHashMap<>();

    @Override
    public Object getTargetState(String subscriptionOid, IPollingTarget target, String key) {
        return states.get(subscriptionOid + "|" + target.getTargetKey() + "|" + key);
    }

    @Override
    public void putTargetState(String subscriptionOid, IPollingTarget target, String key, Object state) {
        states.put(subscriptionOid + "|" + target.getTargetKey() + "|" + key, state);
    }
}
