// Stand-in for the host platform: the VIM (cloud controller) records by OID.
package com.obviro.nfv.record.interfaces;

import com.obviro.rest.nfv.api.record.VIM;

public interface IVimInstanceManager {
    VIM get(String oid);
}
