/*
 * Supplies the monitor's worker settings: a BasicMonitorConfig that starts with no selected
 * attribute IDs, a titled form for editing it, the "SC_Service" entity type it applies to, and its
 * display name.
 */
package com.obviro.openstack.monitor.server;

import com.obviro.broadscope.monitor.BasicMonitorConfig;
import com.obviro.broadscope.pmi.monitor.IMonitorWorkerConfig72;
import com.obviro.ddi.view.form.AbstractPresentation;
import com.obviro.ddi.view.form.FormPresentation;
import com.obviro.runtime.IOWBaseBean;
import com.google.common.collect.Lists;

import java.util.List;

public class OSServerWorkerConfig implements IMonitorWorkerConfig72 {

	@Override
	public IOWBaseBean createWorkerConfig() {

		BasicMonitorConfig config = new BasicMonitorConfig();
		
		// A fresh config selects no attributes, so a worker configured with it queries no meters
		// until IDs are added.
		config.setAttributeIDs(Lists.newArrayList());

		return config;
	}

	@Override
	public AbstractPresentation getWorkerConfigFormPresentation(IOWBaseBean config) {

		return new FormPresentation("OpenStack Server Monitor Options");

	}

	@Override
	public void updateWorker(IOWBaseBean config, AbstractPresentation presentation) {

	}

	@Override
	public List<String> getSupportedEntityTypes() {
		return Lists.newArrayList("SC_Service");
	}

	@Override
	public String getMonitorTypeDisplayString() {
		return "OpenStack Server Monitor";
	}

	@Override
	public boolean isAddAllowed() {

		return true;
	}

}
