/*
 * Maps Neutron routers to and from string-keyed data maps for create, update, delete and
 * discovery, using the OSClient passed to the base class. Create and update build a Router model
 * from the caller's map, send it and rewrite the map from the reply. Both then start a port
 * discovery through ServerUtil with the base class's jobID, and create also refreshes OSCache's
 * router entries. A static expiring map, shared by every instance and dropped fifteen minutes
 * after last access, caches network id to name for labelling external gateways. Discovery and the
 * name lookups keep only routers of the client's current project.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.common.collections.ExpiringMap;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.ServerUtil;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.network.ExternalGateway;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Router;
import org.openstack4j.model.network.builder.RouterBuilder;
import org.openstack4j.openstack.networking.domain.NeutronExternalGateway;

public class RouterProvider extends AbstractProvider implements IOSEntityProvider
{
    private static Logger log4j = Logger.getLogger(RouterProvider.class);

    // Cache of network id to network name, used for gateway names
    private static Map<String, String> GatewayIdCache = ExpiringMap.builder()
            .expiration(15, TimeUnit.MINUTES)
            .expirationPolicy(ExpiringMap.ExpirationPolicy.ACCESSED)
            .build();
    
    @Inject
    public RouterProvider(OSClient os)
    {
        super(os);
    }


    // **** INTERFACE METHODS **** //

    @Override
    public void create(Map<String, Object> dataMap)
    {
        // The map must hold Router-Name and Tenant-Id; admin state is always set to up on create.
        Router router = (Router) buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);
        router  = os.networking().router().create(router);
        getDataMap(router, dataMap);
        // release the cached router entries for the project; add the new router entry
        OSCache.release(OSObjectType.ROUTER, (String)dataMap.get("Project"));
        // getDataMap must run before this, since it fills Project, which the cache release on the
        // previous line reads. The new router's id is then registered in OSCache against the map's
        // Service value.
        OSCache.addUUIDEntry(router.getId(), (String) dataMap.get("Service"));
        // Port discovery runs after the router exists, so ports the router creation adds can be
        // picked up.
        ServerUtil.runPortDiscovery(os, jobID);
    }

    @Override
    public void update(Map<String, Object> dataMap)
    {
        try{
            // The update changes only the external gateway. Any failure in building, sending or
            // refreshing is logged and rethrown, and port discovery then does not run.
            Router router = (Router) buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
            router = os.networking().router().update(router);
            getDataMap(router, dataMap);
            ServerUtil.runPortDiscovery(os, jobID);
        } catch(Exception e){
            log4j.error("Failed to update router: ", e);
            throw e;
        }
    }

    @Override
    public void delete(Map<String, Object> dataMap)
    {
        // Only Router-Id is read to delete.
        String routerId = (String) dataMap.get("Router-Id");
        os.networking().router().delete(routerId);
    }

    @Override
    public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap)
    {
        Router router = (Router) entity;
        dataMap.put("Tenant-Id", router.getTenantId());
        dataMap.put("Router-Name", router.getName());
        dataMap.put("Router-Id", router.getId());
        dataMap.put("Is-Admin-State-Up", router.isAdminStateUp());
        
        // Without external gateway info, none of the gateway keys are written to the map.
        ExternalGateway gateway = router.getExternalGatewayInfo();
        
        if(gateway != null){
            dataMap.put("External-Gateway-Id", gateway.getNetworkId());
            // A miss on the gateway's network id lists every visible network and loads all their
            // id-to-name pairs into the shared cache, so one miss fills it for later routers too.
            // A network not in that listing still yields null.
            if(GatewayIdCache == null || GatewayIdCache.get(gateway.getNetworkId()) == null){
                List<? extends Network> networks = os.networking().network().list();
                for (Network network : networks)
                {
                    GatewayIdCache.put(network.getId(), network.getName());
                }
            }
            dataMap.put("External-Gateway", GatewayIdCache.get(gateway.getNetworkId()));
            // OSCache maps the gateway network's UUID to the value stored as Gateway-Network.
            String oid = OSCache.resolveUUID(gateway.getNetworkId());
            dataMap.put("Gateway-Network", oid);
        }
        String tenantName = OSCache.resolveTenantId(os, router.getTenantId());
        dataMap.put("Project", tenantName);        
        return dataMap;
    }

    @Override
    public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap)
    {
        switch(operation){
            case CREATE:
                // New routers take their name and tenant from the map and always start with admin
                // state up.
                RouterBuilder builder = Builders.router()
                        .name((String) dataMap.get("Router-Name"))
                        .tenantId((String) dataMap.get("Tenant-Id"))
                        .adminStateUp(true);
                return builder.build();
            case UPDATE:
                try{
                    // UPDATE fetches the current router by Router-Id and replaces only its
                    // external gateway with one built from External-Gateway-Id. The
                    // External-Gateway name is only logged, and name changes in the map are not
                    // applied.
                    String routerId = (String) dataMap.get("Router-Id");
                    // Get the current entity
                    log4j.info(">>>>> Attempting Neutron Router update >>>>> ");
                    log4j.info("ROUTER ID: " + routerId);
                    Router router = os.networking().router().get(routerId);                    
                    
                    String gateway = (String) dataMap.get("External-Gateway");
                    String gatewayId = (String) dataMap.get("External-Gateway-Id");
                    log4j.info("GATEWAY ID  : " + gatewayId);
                    log4j.info("GATEWAY NAME: " + gateway);
                    
                    ExternalGateway gatewayInfo = new NeutronExternalGateway(gatewayId);
                    builder = Builders.router().from(router);
                    builder.externalGateway(gatewayInfo);
                    return builder.build();
                } catch(Throwable t){
                    throw t;
                }
            // Operations other than CREATE and UPDATE return null.
            default:
                break;
        }
        return null;
    }

    @Override
    public List<SimpleDiscoveredService> discover()
    {
        String currentTenant = OSClientManager.getProjectId(os);
        List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
        try{
            List<? extends Router> routerList = os.networking().router().list();
            for(Router router : routerList){
                // Only routers whose tenant id equals the client's project id are reported, each
                // with a fresh map.
                if(!router.getTenantId().equals(currentTenant)){
                    continue;
                }
                log4j.info("Discovered Router: " + router.toString());
                Map<String, Object> dataMap = Maps.newHashMap();
                getDataMap(router, dataMap);
                SimpleDiscoveredService service = new SimpleDiscoveredService();
                service.setEntityType(OSObjectType.ROUTER.getEntityType());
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
        List<? extends Router> routerList = os.networking().router().list();
        for (Router router : routerList)
        {
            // Unlike the network lookups, routers of other tenants are never included, and unnamed
            // routers are kept with a null name.
            if(!router.getTenantId().equals(currentTenant)){
                continue;
            }
            nameList.add(router.getName());
        }
        return nameList;        
    }
    
    @Override
    public Map<String, String> getIdNameMap()
    {
        String currentTenant = OSClientManager.getProjectId(os);
        Map<String, String> nameMap = Maps.newHashMap();
        List<? extends Router> routerList = os.networking().router().list();
        for (Router router : routerList)
        {
            if(!router.getTenantId().equals(currentTenant)){
                continue;
            }
            // Keyed by router id, so routers sharing a name each keep their own entry.
            nameMap.put(router.getId(), router.getName());
        }
        return nameMap;        
    }
}
