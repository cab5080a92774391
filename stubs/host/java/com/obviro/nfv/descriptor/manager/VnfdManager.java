// Stand-in for the host platform: the VNF descriptor manager; importing a descriptor stores it under a new OID.
package com.obviro.nfv.descriptor.manager;

import com.obviro.core.job.Jobs;
import com.obviro.nfv.inventory.util.NFVUtil;
import com.obviro.rest.nfv.api.descriptor.VnfDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VnfdManager {
    private static final Map<String, VnfDescriptor> DESCRIPTORS = new ConcurrentHashMap<>();
    private String jobId;

    public static VnfDescriptor getByName(String name) {
        for (VnfDescriptor vnfd : DESCRIPTORS.values()) {
            if (vnfd.getName().equals(name)) {
                return vnfd;
            }
        }
        return null;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public VnfDescriptor importDescriptor(VnfDescriptor vnfd) {
        String oid = "com.obviro.nfv.descriptor.VnfDescriptor::" + NFVUtil.generateUUID();
        vnfd.toBuilder().oid(oid);
        DESCRIPTORS.put(oid, vnfd);
        Jobs.add(jobId, 2, "imported VNF descriptor " + oid);
        return vnfd;
    }
}
