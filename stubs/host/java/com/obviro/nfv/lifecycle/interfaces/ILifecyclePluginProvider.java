// Stand-in for the host platform: a plug-in of the NFV lifecycle engine - schemas, task content, event execution.
package com.obviro.nfv.lifecycle.interfaces;

import com.obviro.redcell.rci.inventory.base.IInvEntityType57;
import com.obviro.rest.nfv.api.lifecycle.LifecycleTask;

public interface ILifecyclePluginProvider<E> {
    IInvEntityType57 generateSchema(LifecycleTask task, boolean reload) throws Exception;

    String getTaskContent(LifecycleTask task) throws Exception;

    boolean execute(E event) throws Exception;
}
