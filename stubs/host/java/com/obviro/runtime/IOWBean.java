// Stand-in for the host platform: a business object; its handle carries its OID.
package com.obviro.runtime;

public interface IOWBean {
    IOWBean getHandle();

    String getOID();
}
