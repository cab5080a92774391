// Stand-in for the host platform: a target's monitor context, naming the object it monitors.
package com.obviro.redcell.rci.monitor;

public interface IMonitorPollingContext {
    String getSubjectOID();
}
