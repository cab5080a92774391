/*
 * Discovers compute quota sets, one per tenant, and flattens each into a data map; create, update
 * and delete do nothing, buildObject returns null and the name lookups are empty. Tenants are
 * listed only through an Identity v2 client; any other client gets an empty result. Tenants whose
 * name is in OSUtil's unmanaged list are skipped. A failure for one tenant is logged and the rest
 * are still read.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.compute.QuotaSet;
import org.openstack4j.model.identity.v2.Tenant;

public class QuotaSetProvider extends AbstractProvider implements IOSEntityProvider
{
    private static Logger log4j = Logger.getLogger(QuotaSetProvider.class);

    @Inject
    public QuotaSetProvider(OSClient os)
    {
        super(os);
    }
    
    // **** INTERFACE METHODS **** //

    @Override
    public void create(Map<String, Object> dataMap) throws Exception
    {
        // Quota sets are read-only here; the map is left as given.
        return;
    }

    @Override
    public void update(Map<String, Object> dataMap) throws Exception
    {
        return;
    }

    @Override
    public void delete(Map<String, Object> dataMap) throws Exception
    {
        return;
    }

    @Override
    public List<SimpleDiscoveredService> discover() throws Exception
    {
        List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
        try{
            List<? extends Tenant> tenantList = null;
            // Tenant listing uses the v2 identity API, so any other client type returns the empty
            // list at once.
            if(os instanceof OSClient.OSClientV2){
                OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
                tenantList = os2.identity().tenants().list();
            } else {
                return serviceList;
            }
            // The ignore list is matched against tenant names, not ids.
            List<String> ignoreList = OSUtil.getUnmanagedTenantList();
            for(Tenant tenant : tenantList){
                String project = tenant.getName();
                if(ignoreList.contains(project)){
                    continue;
                }
                // Each tenant has its own try block, so one failed quota lookup is logged with the
                // tenant name and the loop continues.
                try{
                    QuotaSet quota = os.compute().quotaSets().get(tenant.getId());
                    log4j.info("Discovered Quota Set: " + quota.toString());
                    Map<String, Object> dataMap = Maps.newHashMap();
                    getDataMap(quota, dataMap);
                    SimpleDiscoveredService service = new SimpleDiscoveredService();
                    service.setEntityType(OSObjectType.QUOTA_SET.getEntityType());
                    service.setDataMap(dataMap);
                    serviceList.add(service);
                } catch (Exception e){
                    log4j.warn("Failed to discover quota set for tenant: " + project, e);
                }
            }

        } catch (Exception e){
            // A failure outside the per-tenant block, such as listing tenants, is printed and the
            // services gathered so far are still returned.
            e.printStackTrace();
        }
        // Runs after the tenant loop, whether or not it failed, but not on the early return for
        // non-v2 clients.
        OSUtil.verboseTransaction(false);
        return serviceList;
    }

    @Override
    public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String, Object> dataMap)
    {
        // No quota set model is ever built, since create and update are no-ops.
        return null;
    }

    @Override
    public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap)
    {
        QuotaSet quota = (QuotaSet) entity;
        // The quota set's id is the tenant id it was fetched with, which is also resolved to a
        // name for Tenant-Name.
        dataMap.put("Tenant-Id", quota.getId());
        dataMap.put("Metadata-Items", quota.getMetadataItems());
        dataMap.put("Injected-File-Content-Bytes", quota.getInjectedFileContentBytes());
        dataMap.put("Injected-File-Path-Bytes", quota.getInjectedFilePathBytes());
        dataMap.put("Injected-Files", quota.getInjectedFiles());
        dataMap.put("Gigabytes", quota.getGigabytes());
        dataMap.put("Floating-Ips", quota.getFloatingIps());
        dataMap.put("RAM", quota.getRam());
        dataMap.put("Instances", quota.getInstances());
        dataMap.put("Volumnes", quota.getVolumes());
        dataMap.put("Cores", quota.getCores());
        dataMap.put("Security-Groups", quota.getSecurityGroups());
        dataMap.put("Security-Group-Rules", quota.getSecurityGroupRules());
        dataMap.put("Key-Pairs", quota.getKeyPairs());
        String tenantName = OSCache.resolveTenantId(os, quota.getId());
        dataMap.put("Tenant-Name", tenantName);
        return dataMap;
    }

    @Override
    public List<String> getNameList()
    {
        // Quota sets have no names, so both lookups return empty collections.
        List<String> nameList = Lists.newArrayList();
        return nameList;        
    }
    
    @Override
    public Map<String, String> getIdNameMap()
    {
        Map<String, String> nameMap = Maps.newHashMap();
        return nameMap;        
    }
}
