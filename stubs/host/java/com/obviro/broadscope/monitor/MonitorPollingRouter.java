// Stand-in for the host platform: base of the monitors' polling routers.
package com.obviro.broadscope.monitor;

import com.obviro.polling.IPollingRouter;

public abstract class MonitorPollingRouter implements IPollingRouter {
}
