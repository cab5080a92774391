package com.obviro.openstack.service.interfaces;

import com.obviro.openstack.api.IOpenStackDefs;

import java.util.List;
import java.util.Map;

import org.openstack4j.api.OSClient;

/**
 * The client, job id and data source are supplied through setters, not a constructor, and are then
 * used by the read methods.
 */
public interface IOSDataProvider {
	public void setOSClient(OSClient client);
	
	public void setJobID(String jobID);
	
	public void setDataSource(IOpenStackDefs.DataSource dataSource);
	
	/**
	 * To get the list of all item names. 
	 */
	public List<String> getNameList();
	
	/**
	 * Returns the id-name map.
	 */
	public Map<String, String> getIdNameMap();
}
