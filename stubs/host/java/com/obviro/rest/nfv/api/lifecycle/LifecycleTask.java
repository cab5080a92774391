// Stand-in for the host platform: lifecycle task (plug-in task definition), written from the plug-in's calls.
package com.obviro.rest.nfv.api.lifecycle;

import com.obviro.rest.nfv.api.lifecycle.builders.LifecycleTaskBuilder;

public class LifecycleTask {
    private String name;
    private String taskUrl;
    private String schemaId;

    public String getName() {
        return name;
    }

    public String getTaskUrl() {
        return taskUrl;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public LifecycleTaskBuilder toBuilder() {
        return new LifecycleTaskBuilder(this);
    }
}
