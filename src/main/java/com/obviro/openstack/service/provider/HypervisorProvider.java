/*
 * Reads compute hypervisors through the OSClient and turns each into an attribute map for
 * discovery. create, update and delete have empty bodies, and buildObject returns null. discover
 * lists the hypervisors, logs each one, builds its map with getDataMap and wraps it as a
 * HYPERVISOR SimpleDiscoveredService. The name list and id map both use the hypervisor hostname as
 * the name, and both query the server again on every call.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.compute.ext.Hypervisor;

public class HypervisorProvider extends AbstractProvider implements IOSEntityProvider {
	
	private static Logger log4j = Logger.getLogger(HypervisorProvider.class);
	
	@Inject 
	public HypervisorProvider( OSClient os ) {
		super(os);
	}

	/**
	 * Empty body: this provider makes no changes to hypervisors in create, update or delete.
	 */
	@Override
	public void create(Map<String, Object> dataMap) throws Exception {		
	}

	@Override
	public void update(Map<String, Object> dataMap) throws Exception {
	}

	@Override
	public void delete(Map<String, Object> dataMap) throws Exception {
	}

	@Override
	public List<SimpleDiscoveredService> discover() throws Exception {
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		try {
			List<? extends Hypervisor> hypervisorList = os.compute().hypervisors().list();
			for( Hypervisor hypervisor : hypervisorList ) {
				// Logs the library's toString of every hypervisor at info level, once per
				// discovery run.
				log4j.info( "Discovered Hypervisor: " + hypervisor.toString() );
				
				Map<String,Object> dataMap = Maps.newHashMap();
				getDataMap( hypervisor, dataMap );
				SimpleDiscoveredService service = new SimpleDiscoveredService();
				service.setEntityType( OSObjectType.HYPERVISOR.getEntityType() );
				service.setDataMap( dataMap );
				serviceList.add( service );
			}
		} catch( Exception e ) {
			throw e;
		}
		return serviceList;
	}

	@Override
	public ModelEntity buildObject(CrudOperation operation,
			Map<String, Object> dataMap) {
		return null;
	}

	@Override
	public Map<String, Object> getDataMap(ModelEntity entity,
			Map<String, Object> dataMap) {
		Hypervisor hypervisor = (Hypervisor)entity;
		dataMap.put("Hypervisor-Hostname", hypervisor.getHypervisorHostname());
		dataMap.put("Host-IP", hypervisor.getHostIP());
		dataMap.put("Hypervisor-Id", hypervisor.getId());
		dataMap.put("Hypervisor-Type", hypervisor.getType());
		// The version is converted with String.valueOf, so a version of 2 is stored as the text
		// "2". The capacity and usage values that follow keep the types the library returns.
		dataMap.put("Hypervisor-Version", String.valueOf(hypervisor.getVersion()));
		dataMap.put("Current-Workload", hypervisor.getCurrentWorkload());
		dataMap.put("VCPUs", hypervisor.getVirtualCPU());
		dataMap.put("VCPUs-Used", hypervisor.getVirtualUsedCPU());
		dataMap.put("Running-VMs", hypervisor.getRunningVM());
		dataMap.put("Memory-MB-Total", hypervisor.getLocalMemory());
		dataMap.put("Memory-MB-Used", hypervisor.getLocalMemoryUsed());
		dataMap.put("Memory-MB-Free", hypervisor.getFreeRam());
		dataMap.put("Local-Disk-GB-Total", hypervisor.getLocalDisk());
		dataMap.put("Local-Disk-GB-Used", hypervisor.getLocalDiskUsed());
		dataMap.put("Local-Disk-GB-Free", hypervisor.getFreeDisk());
		dataMap.put("Least-Disk-Available", hypervisor.getLeastDiskAvailable());
		// The poll date is the local time at which this map was built, not a value reported by the
		// hypervisor, so it marks when this discovery ran.
		dataMap.put("Last-Poll-Date", new Date() );
		
		// CPU info and its topology are both optional. When either is null, its keys are left out
		// of the map entirely rather than set to null, so consumers must handle a missing Vendor,
		// Model, Cores, Threads or Sockets.
		Hypervisor.CPUInfo info = hypervisor.getCPUInfo();
		if( info != null ) {
			dataMap.put( "Vendor", info.getVendor() );
			dataMap.put( "Model", info.getModel() );
			dataMap.put( "Chipset-Architecture", info.getArch() );
			dataMap.put( "Features", info.getFeatures() );
			Hypervisor.CPUTopology topology = info.getTopology();
			if( topology != null ) {
				dataMap.put( "Cores", topology.getCores() );
				dataMap.put( "Threads", topology.getThreads() );
				dataMap.put( "Sockets", topology.getSockets() );
			}			
		}
		return dataMap;
	}

	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		List<? extends Hypervisor> hypervisorList = os.compute().hypervisors().list();
		for( Hypervisor hypervisor : hypervisorList ) {
			nameList.add( getName(hypervisor) );
		}
		return nameList;
	}

	@Override
	public Map<String,String> getIdNameMap() {
		Map<String,String> nameMap = Maps.newHashMap();
		List<? extends Hypervisor> hypervisorList = os.compute().hypervisors().list();
		for( Hypervisor hypervisor : hypervisorList ) {
			// Keyed by hypervisor id, so two hypervisors reporting the same hostname still get one
			// entry each.
			nameMap.put(hypervisor.getId(), getName(hypervisor));
		}
		return nameMap;
	}

	/**
	 * Hostname is the single naming rule shared by getNameList and getIdNameMap.
	 */
	private String getName( Hypervisor hypervisor ) {
		return hypervisor.getHypervisorHostname();
	}
}
