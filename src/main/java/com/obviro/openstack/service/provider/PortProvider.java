/*
 * Maps Neutron ports to and from string-keyed data maps for create, update, delete and discovery,
 * using the OSClient passed to the base class. buildObject turns the caller's map into a Port
 * model, which create and update send through the networking API. getDataMap then flattens a port
 * into the same map. Fixed and allowed IP addresses are collected into sets, the project and
 * network names are resolved through OSCache, and a short display summary is derived. Discovery
 * and the name lookups list every visible port and keep only those whose tenant id matches the
 * client's project id.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.obviro.runtime.OWSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.network.AllowedAddressPair;
import org.openstack4j.model.network.IP;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.builder.PortBuilder;

public class PortProvider extends AbstractProvider implements IOSEntityProvider
{
    private static Logger log4j = Logger.getLogger(PortProvider.class);

    @Inject
    public PortProvider(OSClient os)
    {
        super(os);
    }


    // **** INTERFACE METHODS **** //

    @Override
    public void create(Map<String, Object> dataMap)
    {
        // Create sets only the network id and name from the map; the server assigns the id, MAC
        // and fixed IPs, which come back in the reply written to the map.
        Port port = (Port) buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);
        port  = os.networking().port().create(port);
        getDataMap(port, dataMap);
    }

    @Override
    public void update(Map<String, Object> dataMap)
    {
        Port port = (Port) buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
        // The update reply is not kept. The map is refreshed from the locally built port: the
        // fetched port with the new name applied.
        os.networking().port().update(port);
        getDataMap(port, dataMap);
    }

    @Override
    public void delete(Map<String, Object> dataMap)
    {
        // Only Port-Id is read; no other map entries are needed to delete.
        String portId = (String) dataMap.get("Port-Id");
        os.networking().port().delete(portId);
    }

    @Override
    public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap)
    {
        Port port = (Port) entity;
        OWSet<String> ipList = new OWSet<String>(String.class);
        // Fixed IPs are first copied into a HashSet, so entries equal as IP objects are counted
        // once; the OWSet then holds only the address strings.
        Set<IP> ipSet = new HashSet<IP>(port.getFixedIps());
        for (IP fixedIP : ipSet){
            String ipAddress = fixedIP.getIpAddress();
            ipList.add(ipAddress);
        }
        // Parse allowed address pairs
        OWSet<String> allowedAddressList = new OWSet<String>(String.class);
        // Allowed address pairs may be absent; the entry is then an empty set rather than null.
        if(port.getAllowedAddressPairs() != null){
            Set<AllowedAddressPair> allowedSet = new HashSet<AllowedAddressPair>(port.getAllowedAddressPairs());
            for (AllowedAddressPair ip : allowedSet){
                String ipAddress = ip.getIpAddress();
                allowedAddressList.add(ipAddress);
            }
        }

        dataMap.put("Port-Id", port.getId());
        dataMap.put("Device-Id", port.getDeviceId());
        dataMap.put("Device-Owner", port.getDeviceOwner());
        dataMap.put("MAC-Address", port.getMacAddress());
        dataMap.put("Port-Name", port.getName());
        dataMap.put("Network-Id", port.getNetworkId());
        // Port state is stored as its string form, or null when the port reports none.
        dataMap.put("Port-State", port.getState() != null ? port.getState().toString() : null);
        dataMap.put("Admin-State-Up", port.isAdminStateUp());
        dataMap.put("Tenant-Id", port.getTenantId());
        dataMap.put("IP-Address-List", ipList);
        dataMap.put("Allowed-Address-Pairs", allowedAddressList);
        String tenantName = OSCache.resolveTenantId(os, port.getTenantId());
        dataMap.put("Project", tenantName);
        // The network id is resolved to a network name through OSCache and stored as Network, next
        // to the raw Network-Id.
        String networkName = OSCache.resolveNetworkId(os, port.getNetworkId());
        dataMap.put("Network", networkName);
        String summary = getSummary(port);
        dataMap.put("Port-Summary", summary);
        return dataMap;
    }

    @Override
    public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap)
    {
        switch(operation){
            case CREATE:
                // A new port needs Network-Id and Port-Name from the map; other fields are left to
                // the server.
                PortBuilder builder = Builders.port().networkId((String) dataMap.get("Network-Id")).name((String) dataMap.get("Port-Name"));
                return builder.build();
            case UPDATE:
                // UPDATE fetches the current port by Port-Id and overlays only Port-Name, so every
                // other field keeps its server value.
                String portId = (String) dataMap.get("Port-Id");
                Port port = os.networking().port().get(portId);
                builder = Builders.port().from(port);
                builder = builder.name((String) dataMap.get("Port-Name"));
                return builder.build();
            default:
                return null;
        }
    }

    @Override
    public List<SimpleDiscoveredService> discover()
    {
        String projectId = OSClientManager.getProjectId(os);
        List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
        try{
            List<? extends Port> ports = os.networking().port().list();
            for(Port port : ports){
                // Only ports whose tenant id equals the client's project id are reported, each
                // with a fresh map.
                if(!port.getTenantId().equals(projectId)){
                    continue;
                }
                log4j.info("Discovered Port: " + port.toString());
                Map<String, Object> dataMap = Maps.newHashMap();
                getDataMap(port, dataMap);
                SimpleDiscoveredService service = new SimpleDiscoveredService();
                service.setEntityType(OSObjectType.PORT.getEntityType());
                service.setDataMap(dataMap);
                serviceList.add(service);
            }
        } catch (Exception e){
            throw e;
        }
        return serviceList;
    }
    
    @Override
    public List<String> getNameList()
    {
        String currentTenant = OSClientManager.getProjectId(os);
        List<String> nameList = Lists.newArrayList();
        List<? extends Port> ports = os.networking().port().list();
        for (Port port : ports)
        {
            if(!port.getTenantId().equals(currentTenant)){
                continue;
            }
            // Unnamed ports are left out of both the name list and the id-to-name map.
            if(port.getName() != null){
                nameList.add(port.getName());
            }
        }
        return nameList;        
    }
    
    @Override
    public Map<String, String> getIdNameMap()
    {
        String currentTenant = OSClientManager.getProjectId(os);
        Map<String, String> nameMap = Maps.newHashMap();
        List<? extends Port> ports = os.networking().port().list();
        for (Port port : ports)
        {
            if(!port.getTenantId().equals(currentTenant)){
                continue;
            }
            if(port.getName() != null){
                nameMap.put(port.getId(), port.getName());
            }
        }
        return nameMap;        
    }

    /**
     * Picks a display label in fixed order: a non-empty name, else a non-empty MAC address, else
     * the id cut at its first hyphen. For example, id "3f2a1b7c-9d04-..." gives "3f2a1b7c". An id
     * with no hyphen, or with a hyphen at index 0, is kept whole. An id that is null or empty is
     * returned unchanged by the last line.
     */
    private String getSummary(Port port)
    {
        if(port.getName() != null && !port.getName().isEmpty()){
            return port.getName();
        }
        if(port.getMacAddress() != null && !port.getMacAddress().isEmpty()){
            return port.getMacAddress();
        }
        if(port.getId() != null && !port.getId().isEmpty()){
            String summary = port.getId();
            int index = summary.indexOf('-');
            if(index > 0){
                summary = summary.substring(0, index);
            }
            return summary;
        }
        return port.getId();
    }
}
