// Stand-in for the host platform: the in-parameters of a monitor's target-context rule.
package com.obviro.redcell.rci.monitor;

import com.obviro.polling.IPollingTarget;

import java.util.Collection;

public class InitializeTargetContextParams {
    private String ruleName;
    private Collection<IPollingTarget> pollingTargets;

    public String get_OW_RuleName() {
        return ruleName;
    }

    public void set_OW_RuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Collection<IPollingTarget> getPollingTargets() {
        return pollingTargets;
    }

    public void setPollingTargets(Collection<IPollingTarget> pollingTargets) {
        this.pollingTargets = pollingTargets;
    }
}
