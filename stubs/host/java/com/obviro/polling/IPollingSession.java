// Stand-in for the host platform: one polling run of a subscription; results are posted to it.
package com.obviro.polling;

public interface IPollingSession {
    IPollingEngine getEngine();

    String getSubscriptionOID();

    void postResult(IPollingResult result);
}
