// Stand-in for the host platform: watches the jobs of one VNF lifecycle process.
package com.obviro.nfv.lifecycle.notification.interfaces;

import com.obviro.nfv.lifecycle.interfaces.IJobStateMonitor;

public interface ILifecycleProcessMonitor {
    void addJobListener(IJobStateMonitor job);
}
