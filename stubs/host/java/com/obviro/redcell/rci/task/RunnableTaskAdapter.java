// Stand-in for the host platform: base of task runners, the classes a task definition names.
package com.obviro.redcell.rci.task;

import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.buscomp.interfaces.IOWBCDTValidationError;
import com.obviro.redcell.rci.inventory.base.IInvObject70;

import java.io.Serializable;

public abstract class RunnableTaskAdapter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The task editor's step when it opens a task; nothing unless a runner overrides it. */
    public void initialize(ITask57 task) throws Exception {
    }

    public abstract int execute(ITask57 task, String jobId, IOWBOMClient bom) throws Exception;

    public IOWBCDTValidationError validate(ITask57 task) throws Exception {
        return ((IInvObject70) task.getUserData()).validate();
    }
}
