// Stand-in for the host platform: VDU record status, written from the plug-in's calls.
package com.obviro.rest.nfv.api.record;

public enum VduStatus {
    NORMAL, OFFLINE, STOPPED, SUSPENDED, MIGRATING, FAILED
}
