// Stand-in for the host platform: a task in memory; executing it runs its definition's runner, after the editor's step.
package com.obviro.redcell.rci.task;

import com.obviro.core.job.Jobs;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.rci.inventory.base.Inventory;

public class Task implements ITask57 {
    private final String definitionOid;
    private final String targetOid;
    private IInvObject54 userData;

    public Task(String definitionOid, String targetOid, IInvObject54 userData) {
        this.definitionOid = definitionOid;
        this.targetOid = targetOid;
        this.userData = userData;
    }

    @Override
    public String getTargetOID() {
        return targetOid;
    }

    @Override
    public IInvObject54 getUserData() {
        return userData;
    }

    @Override
    public void setUserData(IInvObject54 userData) {
        this.userData = userData;
    }

    @Override
    public int execute(String jobId) {
        InvObject definition = Inventory.get(definitionOid);
        try {
            String runner = ((TaskDefinition) definition).getRunnerClassName();
            RunnableTaskAdapter adapter = (RunnableTaskAdapter) Class.forName(runner).newInstance();
            adapter.initialize(this); // the task editor opens the task on the runner it then runs
            return adapter.execute(this, jobId, null);
        } catch (Exception e) {
            Jobs.add(jobId, 4, "task " + definitionOid + " failed: " + e);
            return 6;
        }
    }
}
