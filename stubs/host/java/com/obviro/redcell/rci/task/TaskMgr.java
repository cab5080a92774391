// Stand-in for the host platform: the task manager; a new task gets empty user data.
package com.obviro.redcell.rci.task;

import com.obviro.redcell.rci.inventory.base.InvObject;

public class TaskMgr implements ITaskMgr57 {
    @Override
    public ITask57 createTask(String component, String taskDefinitionOid, String targetOid) {
        return new Task(taskDefinitionOid, targetOid, new InvObject("RC-TaskUserData"));
    }
}
