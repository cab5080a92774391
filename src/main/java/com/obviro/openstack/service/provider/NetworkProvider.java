/*
 * Maps Neutron networks to and from string-keyed data maps for create, update, delete and
 * discovery, using the OSClient passed to the base class. buildObject turns a caller's map into a
 * Network model, and create and update send that model through the networking API. getDataMap then
 * writes the returned network's fields back into the same map, so callers read results, such as
 * the new Network-Id, from the map they passed in. Discovery and the name lookups list every
 * visible network and filter on tenant id against the current project id.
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
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.builder.NetworkBuilder;

public class NetworkProvider extends AbstractProvider implements IOSEntityProvider
{
    private static Logger log4j = Logger.getLogger(NetworkProvider.class);

    @Inject
    public NetworkProvider(OSClient os)
    {
        super(os);
    }


    // **** INTERFACE METHODS **** //

    @Override
    public void create(Map<String, Object> dataMap)
    {
        // The map must hold Network-Name and Tenant-Id; admin state is always set to up on create,
        // whatever the map says.
        Network network = (Network) buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);
        network  = os.networking().network().create(network);
        // The server's reply replaces the built model, so id, subnets and other server-assigned
        // fields reach the caller's map.
        getDataMap(network, dataMap);
    }

    @Override
    public void update(Map<String, Object> dataMap)
    {
        Network network = (Network) buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
        // Only the name and admin state from the built model go into the update request; other
        // fields copied from the fetched network are not sent.
        network = os.networking().network().update(network.getId(),
                Builders.networkUpdate().name(network.getName()).adminStateUp(network.isAdminStateUp()).build());
        getDataMap(network, dataMap);
    }

    @Override
    public void delete(Map<String, Object> dataMap)
    {
        // The map must hold Network-Id. Every port visible to the client is listed, and each one
        // on this network is deleted before the network itself, so the network delete does not run
        // while those ports remain.
        String networkId = (String) dataMap.get("Network-Id");
        List<? extends Port> ports = os.networking().port().list();
        for(Port port : ports){
            if(networkId.equals(port.getNetworkId())){
                os.networking().port().delete(port.getId()); 
            }
        }
        os.networking().network().delete(networkId);
    }

    @Override
    public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap)
    {
        Network network = (Network) entity;
        dataMap.put("Tenant-Id", network.getTenantId());
        dataMap.put("Network-Name", network.getName());
        dataMap.put("Network-Id", network.getId());
        dataMap.put("Is-Admin-State-Up", network.isAdminStateUp());
        dataMap.put("Is-External-Router", network.isRouterExternal());
        dataMap.put("Is-Shared", network.isShared());
        dataMap.put("Subnets", network.getSubnets());
        dataMap.put("Segmentation-Id", network.getProviderSegID());
        // Network type is stored as the enum constant's name, or null when the network reports no
        // type.
        dataMap.put("Network-Type", network.getNetworkType() != null ? network.getNetworkType().name() : null);
        // The tenant id is turned into a project name through OSCache and stored under Project
        // alongside the raw Tenant-Id.
        String tenantName = OSCache.resolveTenantId(os, network.getTenantId());
        dataMap.put("Project", tenantName);        
        return dataMap;
    }

    @Override
    public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap)
    {
        // Any operation other than CREATE and UPDATE yields null, which the cast in create or
        // update passes through unchecked.
        switch(operation){
            case CREATE:
                NetworkBuilder builder = Builders.network()
                        .adminStateUp(true)
                        .name((String) dataMap.get("Network-Name"))
                        .tenantId((String) dataMap.get("Tenant-Id"));
                return builder.build();
            case UPDATE:
                // UPDATE starts from the server's current copy of the network, looked up by
                // Network-Id, and overlays only the name and the Is-Admin-State-Up value, which
                // must be a Boolean in the map.
                Network network = os.networking().network().get((String) dataMap.get("Network-Id"));
                builder = Builders.network().from(network)
                        .name((String) dataMap.get("Network-Name"))
                        .adminStateUp((Boolean) dataMap.get("Is-Admin-State-Up"));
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
            // Only networks whose tenant id equals the client's project id are reported, each with
            // its own fresh data map.
            List<? extends Network> networklist = os.networking().network().list();
            for(Network network : networklist){
                if(!network.getTenantId().equals(projectId)){
                    continue;
                }
                log4j.info("Discovered Network: " + network.toString());
                Map<String, Object> dataMap = Maps.newHashMap();
                getDataMap(network, dataMap);
                SimpleDiscoveredService service = new SimpleDiscoveredService();
                service.setEntityType(OSObjectType.NETWORK.getEntityType());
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
        List<? extends Network> networklist = os.networking().network().list();
        for (Network network : networklist)
        {
            // The current tenant's networks are kept, plus any router-external network from
            // another tenant. For example, with current tenant A, an external network owned by
            // tenant B is listed, but a non-external network of B is skipped.
            if(!network.getTenantId().equals(currentTenant) && !network.isRouterExternal()){
                continue;
            }
            nameList.add(network.getName());
        }
        return nameList;        
    }
    
    @Override
    public Map<String, String> getIdNameMap()
    {
        String currentTenant = OSClientManager.getProjectId(os);
        Map<String, String> nameMap = Maps.newHashMap();
        List<? extends Network> networklist = os.networking().network().list();
        for (Network network : networklist)
        {
            if(!network.getTenantId().equals(currentTenant) && !network.isRouterExternal()){
                continue;
            }
            // Keyed by id, so two networks with the same name both appear here, while getNameList
            // keeps the duplicate name twice.
            nameMap.put(network.getId(), network.getName());
        }
        return nameMap;        
    }
}
