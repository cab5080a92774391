// Stand-in for the host platform: a task - its target, its user data, and running it.
package com.obviro.redcell.rci.task;

import com.obviro.redcell.rci.inventory.base.IInvObject54;

public interface ITask57 {
    String getTargetOID();

    IInvObject54 getUserData();

    void setUserData(IInvObject54 userData);

    int execute(String jobId);
}
