// Stand-in for the host platform: the descriptors (VNFD, VDU) the host holds, by id.
package com.obviro.nfv.domain.model;

public interface IDescriptorCache {
    Object get(String id);
}
