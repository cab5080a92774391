// Stand-in for the host platform: a polling target with named contexts.
package com.obviro.polling;

public interface IPollingTarget {
    String getTargetKey();

    Object getContext(String name);

    void setContext(String name, Object context);
}
