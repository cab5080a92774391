// Stand-in for the host platform: the VIM records in memory; the host registers them, the plug-in reads them.
package com.obviro.nfv.record.interfaces;

import com.obviro.rest.nfv.api.record.VIM;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VimInstanceManager implements IVimInstanceManager {
    private final Map<String, VIM> vims = new ConcurrentHashMap<>();

    public void add(VIM vim) {
        vims.put(vim.getOid(), vim);
    }

    @Override
    public VIM get(String oid) {
        return oid == null ? null : vims.get(oid);
    }
}
