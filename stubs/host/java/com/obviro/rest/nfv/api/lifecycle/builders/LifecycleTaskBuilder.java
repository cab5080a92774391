// Stand-in for the host platform: builder of LifecycleTask (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.lifecycle.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.lifecycle.LifecycleTask;

public class LifecycleTaskBuilder extends RecordBuilder<LifecycleTask, LifecycleTaskBuilder> {
    public LifecycleTaskBuilder() {
        this(new LifecycleTask());
    }

    public LifecycleTaskBuilder(LifecycleTask record) {
        super(record);
    }

    public LifecycleTaskBuilder name(String name) {
        return set("name", name);
    }

    public LifecycleTaskBuilder taskUrl(String taskUrl) {
        return set("taskUrl", taskUrl);
    }

    public LifecycleTaskBuilder schemaId(String schemaId) {
        return set("schemaId", schemaId);
    }
}
