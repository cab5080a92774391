// Stand-in for the host platform: a target's saved counter values between polls.
package com.obviro.broadscope.monitor.snmp;

import java.util.HashMap;
import java.util.Map;

public class SNMPLocalTargetState {
    private final Map<String, Number> counterValues = new HashMap<>();

    public Map<String, Number> getCounterValues() {
        return counterValues;
    }
}
