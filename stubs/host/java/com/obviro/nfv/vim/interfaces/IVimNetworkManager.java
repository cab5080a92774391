// Stand-in for the host platform: what the NFV orchestrator asks of a cloud type about networks.
package com.obviro.nfv.vim.interfaces;

import com.obviro.rest.nfv.api.record.VIM;

public interface IVimNetworkManager {
    void setJobId(String jobId);

    String findNetwork(VIM vim, String namespace, String name);

    String createNetwork(VIM vim, String namespace, String cidr, boolean routeable);

    void removeNetwork(VIM vim, String networkId);
}
