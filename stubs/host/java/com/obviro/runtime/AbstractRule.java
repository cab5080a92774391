// Stand-in for the host platform: base of the rules the host's rule engine runs with a parameter set.
package com.obviro.runtime;

public abstract class AbstractRule<P> {
    protected int lockingType;

    public abstract void runRule(P params) throws Exception;

    public boolean isSecure() {
        return true;
    }

    public boolean isWebServiceDeployable() {
        return true;
    }
}
