// Stand-in for the host platform: VIM (cloud) record, written from the plug-in's calls.
package com.obviro.rest.nfv.api.record;

import com.obviro.rest.nfv.api.record.builders.VIMBuilder;

public class VIM {
    private String oid;
    private String uuid;
    private String name;
    private String type;
    private String url;
    private String user;
    private String password;

    public String getOid() {
        return oid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public VIMBuilder toBuilder() {
        return new VIMBuilder(this);
    }
}
