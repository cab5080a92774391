// Stand-in for the host platform: a polling target in memory.
package com.obviro.polling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PollingTarget implements IPollingTarget {
    private final String key;
    private final Map<String, Object> contexts = new ConcurrentHashMap<>();

    public PollingTarget(String key) {
        this.key = key;
    }

    @Override
    public String getTargetKey() {
        return key;
    }

    @Override
    public Object getContext(String name) {
        return contexts.get(name);
    }

    @Override
    public void setContext(String name, Object context) {
        contexts.put(name, context);
    }
}
