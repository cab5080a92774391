/*
 * Static shortcuts that return the builders for the server boot monitor and the server status
 * monitor; the monitor-registration task obtains its boot monitor through boot().
 */
package com.obviro.openstack.nfv.lifecycle.monitor.builder;

import com.obviro.openstack.nfv.lifecycle.monitor.ServerBootMonitor;
import com.obviro.openstack.nfv.lifecycle.monitor.ServerStatusMonitor;

public class OSMonitorBuilders {

	
	public static ServerBootMonitor.ServerBootMonitorBuilder boot() {
		return ServerBootMonitor.builder();
	}
	
	public static ServerStatusMonitor.ServerStatusMonitorBuilder status() {
		return ServerStatusMonitor.builder();
	}
}
