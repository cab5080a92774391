// Stand-in for the host platform: VNF lifecycle event types, written from the plug-in's calls.
package com.obviro.rest.nfv.api.lifecycle;

public enum LifecycleEventType {
    INSTANTIATE, START, STOP, SUSPEND, RESUME, HEAL, MIGRATE, TERMINATE
}
