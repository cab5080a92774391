// Stand-in for the host platform: the polling engine, keeping state per subscription and target.
package com.obviro.polling;

public interface IPollingEngine {
    Object getTargetState(String subscriptionOid, IPollingTarget target, String key);

    void putTargetState(String subscriptionOid, IPollingTarget target, String key, Object state);
}
