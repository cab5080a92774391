// Stand-in for the host platform: a job whose state the lifecycle process monitor polls.
package com.obviro.nfv.lifecycle.interfaces;

import com.obviro.rest.nfv.api.job.JobState;

public interface IJobStateMonitor {
    String getName();

    String getServerId();

    String getVduId();

    String getVnfId();

    JobState getState();

    String getMessage();
}
