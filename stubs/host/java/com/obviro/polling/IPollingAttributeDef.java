// Stand-in for the host platform: an attribute a poller measures; metric type 1 is a counter, 2 a gauge.
package com.obviro.polling;

public interface IPollingAttributeDef {
    String getName();

    int getMetricType();
}
