// Stand-in for the host platform: what the NFV orchestrator asks of a cloud type about a VNF's virtual machines.
package com.obviro.nfv.vim.interfaces;

import com.obviro.rest.nfv.api.nfvi.VirtualMachine;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.rest.nfv.api.record.VduRecord;
import com.obviro.rest.nfv.api.record.VnfRecord;

import java.util.List;

public interface IVimVnfManager {
    void setJobId(String jobId);

    void terminate(VIM vim, VduRecord vdu);

    String resolveFlavorId(VIM vim, VduRecord vdu) throws Exception;

    List<VirtualMachine> discover(VIM vim, String namespace) throws Exception;

    void resolveVMResources(VIM vim, VduRecord vdu);

    void start(VIM vim, VnfRecord vnf) throws Exception;

    void stop(VIM vim, VnfRecord vnf) throws Exception;

    void resume(VIM vim, VnfRecord vnf) throws Exception;

    void suspend(VIM vim, VnfRecord vnf) throws Exception;

    void heal(VIM vim, VnfRecord vnf) throws Exception;

    void migrate(VIM vim, VnfRecord vnf, String hostId) throws Exception;
}
