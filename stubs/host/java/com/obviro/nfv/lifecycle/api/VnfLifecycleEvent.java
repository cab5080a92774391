// Stand-in for the host platform: a lifecycle event the NFV lifecycle engine hands to a plug-in.
package com.obviro.nfv.lifecycle.api;

import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;
import com.obviro.rest.nfv.api.lifecycle.LifecycleTask;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.rest.nfv.api.record.VnfRecord;

public class VnfLifecycleEvent {
    private final String jobId;
    private final VIM vim;
    private final VnfRecord vnfRecord;
    private final LifecycleEventType eventType;
    private final LifecycleTask lifecycleTask;
    private final IInvObject70 eventData;

    public VnfLifecycleEvent(String jobId, VIM vim, VnfRecord vnfRecord, LifecycleEventType eventType,
            LifecycleTask lifecycleTask, IInvObject70 eventData) {
        this.jobId = jobId;
        this.vim = vim;
        this.vnfRecord = vnfRecord;
        this.eventType = eventType;
        this.lifecycleTask = lifecycleTask;
        this.eventData = eventData;
    }

    public String getJobId() {
        return jobId;
    }

    public VIM getVim() {
        return vim;
    }

    public VnfRecord getVnfRecord() {
        return vnfRecord;
    }

    public LifecycleEventType getEventType() {
        return eventType;
    }

    public LifecycleTask getLifecycleTask() {
        return lifecycleTask;
    }

    public IInvObject70 getEventData() {
        return eventData;
    }
}
