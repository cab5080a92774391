// Stand-in for the host platform: base of the brokers the host calls before it executes a work instruction.
package com.obviro.redcell.service.workorder.api;

public abstract class WorkInstructionBrokerAdapter {
    public boolean preExecute(IServiceWorkOrder60 workOrder, String jobId) {
        return true;
    }
}
