// Stand-in for the host platform: a task definition.
package com.obviro.redcell.rci.task;

public interface ITaskDefinition57 {
    String getName();
}
