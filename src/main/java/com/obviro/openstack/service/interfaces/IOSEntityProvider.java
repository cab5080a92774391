package com.obviro.openstack.service.interfaces;

import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;

import java.util.List;
import java.util.Map;

import org.openstack4j.model.ModelEntity;

/**
 * Adds create, update, delete and discovery to IOSDataProvider. The writing methods take a
 * parameter map and throw a checked Exception, which callers must handle.
 */
public interface IOSEntityProvider extends IOSDataProvider {

	/**
	 * Creates an entity based on provided data map.
	 */
	public void create(Map<String, Object> params) throws Exception;
	
	/**
	 * Updates an entity. Generally, method matches the entity based on ID contained by provided data map, if any.
	 * Provided data map will be used to fill the properties to be updated to the entity.  
	 */
	public void update(Map<String, Object> params) throws Exception;
	
	/**
	 * Deletes an entity. Generally, method matches the entity based on ID contained by provided data map, if any.
	 */
	public void delete(Map<String, Object> params) throws Exception;
	
	/**
	 * Discovers entities and gives the discovery report based on entity type. 
	 */
	public List<SimpleDiscoveredService> discover() throws Exception;
	
	/**
	 * Builds the object for the transaction. 
	 */
	public ModelEntity buildObject(IOpenStackDefs.CrudOperation op, Map<String, Object> params);
	
	/**
	 * Returns the data map. 
	 */
	public Map<String, Object> getDataMap(ModelEntity modelEntity, Map<String, Object> params);
}
