// Stand-in for the host platform: what the NFV orchestrator asks of a cloud type about a VIM's resources.
package com.obviro.nfv.vim.interfaces;

import com.obviro.common.exception.OWUserException;
import com.obviro.rest.nfv.api.record.VIM;

import java.util.List;

public interface IVimResourceManager {
    void setJobId(String jobId);

    boolean validate(VIM vim) throws OWUserException;

    void createVimResources(VIM vim) throws Exception;

    void updateVimResources(VIM vim) throws Exception;

    void deleteVimResources(VIM vim) throws Exception;

    List<String> getNamespaces(VIM vim) throws Exception;

    List<String> getHosts(VIM vim) throws Exception;
}
