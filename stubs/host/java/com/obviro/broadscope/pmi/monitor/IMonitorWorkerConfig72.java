// Stand-in for the host platform: a monitor type's worker configuration with its entity types and display string.
package com.obviro.broadscope.pmi.monitor;

import java.util.List;

public interface IMonitorWorkerConfig72 extends IMonitorWorkerConfig {
    List<String> getSupportedEntityTypes();

    String getMonitorTypeDisplayString();

    boolean isAddAllowed();
}
