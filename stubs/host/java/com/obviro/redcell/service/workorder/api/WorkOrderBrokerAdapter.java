// Stand-in for the host platform: base of the work-order editor's brokers.
package com.obviro.redcell.service.workorder.api;

public abstract class WorkOrderBrokerAdapter {
    public void initialize(IServiceWorkOrder60 workOrder) {
    }

    public void runThroughEdits(IServiceWorkOrder60 workOrder) {
    }
}
