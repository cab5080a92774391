// Stand-in for the host platform: what the NFV orchestrator asks of a cloud type about capacity.
package com.obviro.nfv.vim.interfaces;

import com.obviro.rest.nfv.api.descriptor.VDU;
import com.obviro.rest.nfv.api.nfvi.VimCapacity;
import com.obviro.rest.nfv.api.record.VIM;

public interface IVimCapacityManager {
    void setJobId(String jobId);

    VimCapacity getCapacity(VIM vim) throws Exception;

    VimCapacity getTenantCapacity(VIM vim, String namespace) throws Exception;

    boolean hasCapability(VIM vim, String hostId, VDU vdu);
}
