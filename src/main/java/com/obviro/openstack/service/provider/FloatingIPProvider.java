/*
 * Translates the client project's floating IPs to and from the flat attribute maps used by
 * inventory services. create allocates an address and writes its details back into the caller's
 * map. delete releases the address named by the map's UUID. discover lists every floating IP and
 * wraps each map in a FLOATING_IP SimpleDiscoveredService. getDataMap is the shared translation
 * used by both create and discover, so both produce the same keys.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.compute.FloatingIP;

public class FloatingIPProvider extends AbstractProvider implements IOSEntityProvider {
	
	private static Logger log4j = Logger.getLogger(FloatingIPProvider.class);

	@Inject
	public FloatingIPProvider( OSClient os ) {
		super(os);
	}
	
	@Override
	public void create( Map<String,Object> dataMap ) {
		// Allocates with a null pool name, then fills the caller's map in place rather than
		// returning a new one.
		FloatingIP floatingIp = os.compute().floatingIps().allocateIP(null);
		// Update the dataMap with the new floating IP information
		getDataMap( floatingIp, dataMap );
	}

	@Override
	public void update( Map<String,Object> dataMap ) {}

	@Override
	public void delete( Map<String,Object> dataMap ) {
		String id = (String)dataMap.get( "UUID" );
		os.compute().floatingIps().deallocateIP( id );
	}

	@Override
	public Map<String,Object> getDataMap( ModelEntity entity, Map<String,Object> dataMap ) {
		FloatingIP floatingIp = (FloatingIP)entity;
		dataMap.put("UUID", floatingIp.getId());
		dataMap.put("Fixed-IP-Address", floatingIp.getFixedIpAddress() );
		dataMap.put("Floating-IP-Address", floatingIp.getFloatingIpAddress() );
		dataMap.put("Server-Id", floatingIp.getInstanceId());
		// Project id and name come from the client's session, not from the floating IP itself.
		// Every entry therefore gets the project the client was opened for.
		String projectId = OSClientManager.getProjectId(os);
		String project = OSClientManager.getProject(os);
		dataMap.put("Tenant-Id", projectId);				
		dataMap.put("Project", project);			

		// Attempt to resolve the server-id
		String instanceId = floatingIp.getInstanceId();
		// An attached instance id is resolved to a server name through OSCache, and a null or
		// blank result becomes "none". A null id, or one already equal to "none" in any case, is
		// copied as is. Example: instance id abc with no matching server gives Server-Name "none".
		if( instanceId != null && !instanceId.equalsIgnoreCase("none") ) {
			String serverName = OSCache.resolveServerId(os, instanceId);
			serverName = (serverName==null||serverName.trim().isEmpty())?"none":serverName;
			dataMap.put("Server-Name", serverName);
		} else {
			dataMap.put("Server-Name", instanceId);
		}
		
		return dataMap;
	}

	@Override
	public ModelEntity buildObject( CrudOperation operation, Map<String,Object> dataMap ) {
		switch( operation ) {
		default:
			return null;
		}
	}

	@Override
	public List<SimpleDiscoveredService> discover() {
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		try {
			List<? extends FloatingIP> ipList = os.compute().floatingIps().list();
			for( FloatingIP floatingIp : ipList ) {
				Map<String,Object> dataMap = Maps.newHashMap();
				getDataMap( floatingIp, dataMap );
				SimpleDiscoveredService service = new SimpleDiscoveredService();
				service.setEntityType( OSObjectType.FLOATING_IP.getEntityType() );
				service.setDataMap( dataMap );
				serviceList.add( service );
			}
		} catch( Exception e ) {
			throw e;
		}
		return serviceList;
	}
	
	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		// Names are the floating addresses themselves, one entry per IP returned by a fresh list
		// call; getIdNameMap pairs the same addresses with their ids.
		List<? extends FloatingIP> ipList = os.compute().floatingIps().list();
		for( FloatingIP floatingIp : ipList ) {
			nameList.add( floatingIp.getFloatingIpAddress() );
		}
		return nameList;
	}

	@Override
	public Map<String,String> getIdNameMap() {
		Map<String,String> nameMap = Maps.newHashMap();
		List<? extends FloatingIP> ipList = os.compute().floatingIps().list();
		for( FloatingIP floatingIp : ipList ) {
			nameMap.put(floatingIp.getId(), floatingIp.getFloatingIpAddress());
		}
		return nameMap;
	}

}
