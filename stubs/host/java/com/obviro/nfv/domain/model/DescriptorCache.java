// Stand-in for the host platform: the descriptor cache in memory.
package com.obviro.nfv.domain.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DescriptorCache implements IDescriptorCache {
    private final Map<String, Object> descriptors = new ConcurrentHashMap<>();

    public void put(String id, Object descriptor) {
        descriptors.put(id, descriptor);
    }

    @Override
    public Object get(String id) {
        return id == null ? null : descriptors.get(id);
    }
}
