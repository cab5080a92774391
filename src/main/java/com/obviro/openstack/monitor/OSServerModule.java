/*
 * When the binder module is configured, it registers OSServerWorkerConfig as the
 * IMonitorWorkerConfig bound under the name "OPENSTACK:OSServerMonitor".
 */
package com.obviro.openstack.monitor;

import com.obviro.broadscope.pmi.monitor.IMonitorWorkerConfig;
import com.obviro.common.binder.AbstractModule;
import com.obviro.openstack.monitor.server.OSServerWorkerConfig;

public class OSServerModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(IMonitorWorkerConfig.class)
			.as("OPENSTACK:OSServerMonitor")
			.to(OSServerWorkerConfig.class);
	}

}
