// Stand-in for the host platform: a failed rule.
package com.obviro.core.ejb.ruleengine;

public class OWRuleEngineException extends Exception {
    private static final long serialVersionUID = 1L;
}
