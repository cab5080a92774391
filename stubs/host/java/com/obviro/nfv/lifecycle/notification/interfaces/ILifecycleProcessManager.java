// Stand-in for the host platform: gives the process monitor of a VNF and lifecycle event.
package com.obviro.nfv.lifecycle.notification.interfaces;

import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;

public interface ILifecycleProcessManager {
    ILifecycleProcessMonitor get(String vnfOid, LifecycleEventType eventType);
}
