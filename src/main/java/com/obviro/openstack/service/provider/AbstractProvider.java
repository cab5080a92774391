/*
 * Common base for the OpenStack data providers. It holds the OSClient that subclasses query, plus
 * a job id and a data source that defaults to CONTROLLER, each replaceable through the interface
 * setters. Subclasses supply the name list and the id-to-name map.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.service.interfaces.IOSDataProvider;

import java.util.List;
import java.util.Map;

import org.openstack4j.api.OSClient;

public abstract class AbstractProvider implements IOSDataProvider, IOpenStackDefs {

	OSClient os = null;
	String jobID = null;
	DataSource dataSource = DataSource.CONTROLLER;
	
	protected AbstractProvider() {}
	
	@Inject
	public AbstractProvider(OSClient os) {
		this.os = os;
	}
	
	@Override
	public void setOSClient( OSClient os ) {
		this.os = os;
	}
	
	@Override
	public void setDataSource( DataSource source ) {
		this.dataSource = source;
	}
	
	@Override
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	
	@Override
	public abstract List<String> getNameList();
	
	@Override
	public abstract Map<String,String> getIdNameMap();

}
