// Stand-in for the host platform: a task definition in the inventory, naming its runner class.
package com.obviro.redcell.rci.task;

import com.obviro.redcell.rci.inventory.base.InvObject;

public class TaskDefinition extends InvObject implements ITaskDefinition57 {
    private final String name;
    private final String runnerClassName;

    public TaskDefinition(String oid, String name, String runnerClassName) {
        super("RC-TaskDef");
        setOID(oid);
        this.name = name;
        this.runnerClassName = runnerClassName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getRunnerClassName() {
        return runnerClassName;
    }
}
