// Stand-in for the host platform: the VDU records in memory.
package com.obviro.nfv.domain.model.record;

import com.obviro.nfv.record.inventory.VduRecordBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VduRepository implements IVduRepository {
    private final Map<String, VduRecordBean> vdus = new ConcurrentHashMap<>();

    @Override
    public VduRecordBean findById(String oid) {
        return vdus.get(oid);
    }

    @Override
    public void add(VduRecordBean vdu) {
        vdus.put(vdu.getOid(), vdu);
    }
}
