// Stand-in for the host platform: builder of VIM (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.record.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.record.VIM;

public class VIMBuilder extends RecordBuilder<VIM, VIMBuilder> {
    public VIMBuilder() {
        this(new VIM());
    }

    public VIMBuilder(VIM record) {
        super(record);
    }

    public VIMBuilder oid(String oid) {
        return set("oid", oid);
    }

    public VIMBuilder uuid(String uuid) {
        return set("uuid", uuid);
    }

    public VIMBuilder name(String name) {
        return set("name", name);
    }

    public VIMBuilder type(String type) {
        return set("type", type);
    }

    public VIMBuilder url(String url) {
        return set("url", url);
    }

    public VIMBuilder user(String user) {
        return set("user", user);
    }

    public VIMBuilder password(String password) {
        return set("password", password);
    }
}
