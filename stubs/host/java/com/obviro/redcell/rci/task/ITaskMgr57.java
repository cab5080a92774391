// Stand-in for the host platform: makes tasks of a task definition for a target.
package com.obviro.redcell.rci.task;

public interface ITaskMgr57 {
    ITask57 createTask(String component, String taskDefinitionOid, String targetOid) throws Exception;
}
