// Stand-in for the host platform: the VDU records the host keeps.
package com.obviro.nfv.domain.model.record;

import com.obviro.nfv.record.inventory.VduRecordBean;

public interface IVduRepository {
    VduRecordBean findById(String oid);

    void add(VduRecordBean vdu);
}
