/*
 * Keeps a router's external-gateway choice in step with the OpenStack controller and project it
 * targets. runThroughEdits loads the router-external networks, offers their names as gateway
 * choices, picks a default and maps the chosen name to its network id. save then converts that id
 * to an object id. Name-to-id maps and default names live in two static caches shared by all
 * instances and keyed by target and tenant, while osTarget and tenant remember the last pair this
 * instance loaded.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.common.collections.ExpiringMap;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.buscomp.interfaces.IOWBCDTObjectValidationError;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Network;

public class RouterMutator extends MutatorAdapter implements IOpenStackDefs {

    private static Logger log4j = Logger.getLogger(RouterMutator.class);

    private static final String CONTROLLER_ATTR_NAME        = "OpenStackRouter.create_osTARGET";
    private static final String TENANT_ATTR_NAME            = "OpenStackRouter.create_Project";
    private static final String ROUTER_ID_ATTR_NAME         = "OpenStackRouter.create_Router-Id";
    private static final String GATEWAY_ATTR_NAME           = "OpenStackRouter.create_External-Gateway";
    private static final String GATEWAY_ID_ATTR_NAME        = "OpenStackRouter.create_External-Gateway-Id";
    private static final String GATEWAY_NETWORK_ATTR        = "OpenStackRouter.create_Gateway-Network";
    private static final String TENANT_ID_ATTR_NAME         = "OpenStackRouter.create_Tenant-Id";

    /**
     * Holds the last controller object id and tenant context this instance loaded gateway data
     * for; runThroughEdits compares against them so it does not reload on repeated edits.
     */
    String osTarget = null;
    String tenant = null;
    
    /**
     * For each target|tenant key, maps an external network name to its network id. An entry
     * expires 15 minutes after it was last read or written, and the next reload for that key then
     * queries the controller again.
     */
    private static Map<String, Map<String, String>> GatewayNameIdCache =
            ExpiringMap.builder()
            .expiration(15, TimeUnit.MINUTES)
            .expirationPolicy(ExpiringMap.ExpirationPolicy.ACCESSED).build();
    
    /**
     * For each target|tenant key, holds the name of the external network that the floating IPs
     * belong to, with the same access-based 15-minute expiry.
     */
    private static Map<String, String> DefaultGatewayCache =
            ExpiringMap.builder()
            .expiration(15, TimeUnit.MINUTES)
            .expirationPolicy(ExpiringMap.ExpirationPolicy.ACCESSED).build();
    
    @Override
    public void initialize(IInvObjectMutator57 invObject) {
        if (((IInvObject54)invObject).isNew()) {
            invObject.getAttribute(ROUTER_ID_ATTR_NAME).setValue(OSUtil.getTemporaryId());
        }
    }

    @Override
    public void runThroughEdits(IInvObjectMutator57 invObject) {
        String targetOID = (String) invObject.getAttribute(CONTROLLER_ATTR_NAME).getValue();
        String tenantName = (String) invObject.getAttribute(TENANT_ATTR_NAME).getValue();
        String tenantId = (String) invObject.getAttribute(TENANT_ID_ATTR_NAME).getValue();
        
        boolean isTemplate = ((IAdaptiveService57)invObject).isTemplate();
        // Templates get no choices or ids filled in, and returning here also leaves osTarget and
        // tenant untouched.
        if (isTemplate) {
            return;
        }
        
        // Reloads only when a target is set and either it differs from the remembered one or a
        // non-null project name differs. For example, project 'dev' after 'test' on the same
        // target reloads, while a null project name on an unchanged target does not.
        if (targetOID != null && (!targetOID.equals(osTarget) || (tenantName != null && !tenantName.equals(tenant)))) {
            osTarget = targetOID;
            tenant = tenantName;

            // Without a real tenant id (none yet, or one still starting with the temporary
            // prefix), the lookup runs in the admin context instead of the named project.
            if (tenantId == null || tenantId.startsWith(TEMPORARY_ID_PREFIX)) {
                tenant = ADMIN_CONTEXT;
            }
            
            // Both caches share this key; for example, target T1 with tenant demo gives 'T1|demo'.
            String key = osTarget + "|" + tenant;
            Map<String, String> networkMap = GatewayNameIdCache.get(key);
            String defaultGatewayName = DefaultGatewayCache.get(key);
            
            if (networkMap == null) {
                try {
                    log4j.info("Attempting to build cache for tenant: "+ tenant);
                    OSClient osClient = OSUtil.getOSClient(null, osTarget, tenant);
                    List<? extends Network> networks = osClient.networking().network().list();
                    List<? extends NetFloatingIP> floatingIpList = osClient.networking().floatingip().list();
                    
                    // The floating network is taken from the floating IPs: the last one's network
                    // id wins, and a warning is logged whenever two ids differ. With no floating
                    // IPs it stays null, so no default gateway is found.
                    String floatingNetworkId = null;
                    for (NetFloatingIP ip : floatingIpList) {
                        if (floatingNetworkId != null && !floatingNetworkId.equals(ip.getFloatingNetworkId())) {
                            log4j.warn("Openstack controller has more than one floating network...");
                        }
                        floatingNetworkId = ip.getFloatingNetworkId();
                    }
                    
                    networkMap = Maps.newHashMap();
                    for (Network network : networks) {
                        // Only router-external networks can be gateways; if a name appears twice,
                        // the later id replaces the earlier one.
                        if (network.isRouterExternal()) {
                            networkMap.put(network.getName(), network.getId());
                            log4j.info("Added public network: " + network.getName());
                            if (network.getId().equals(floatingNetworkId)) {
                                defaultGatewayName = network.getName();
                            }
                        }
                    }
                    // Both caches are filled only after both lists were fetched. On any exception
                    // networkMap stays null, nothing is cached and the gateway choices below are
                    // left unchanged.
                    GatewayNameIdCache.put(key, networkMap);
                    DefaultGatewayCache.put(key, defaultGatewayName);
                } catch (OWUserException ownEx) {
                } catch (Exception ex) {
                    log4j.warn("Unable to connect to OS Client...", ex);
                }
            }

            if (networkMap != null) {
                Set<String> networkNames = new HashSet<>(networkMap.keySet());
                invObject.getAttribute(GATEWAY_ATTR_NAME).setValidValues(networkNames);
                // With exactly one external network, that network is selected outright. Otherwise
                // the default is applied only when the stored gateway id matches none of the known
                // network ids, so an existing valid choice is kept.
                if (networkNames.size() == 1) {
                    invObject.getAttribute(GATEWAY_ATTR_NAME).setValue(networkNames.iterator().next());
                } else if (defaultGatewayName != null && !networkMap.containsValue(invObject.getAttribute(GATEWAY_ID_ATTR_NAME).getValue())) {
                    invObject.getAttribute(GATEWAY_ATTR_NAME).setValue(defaultGatewayName);
                }
                
                String networkId = (String) invObject.getAttribute(GATEWAY_ID_ATTR_NAME).getValue();
                String networkName = (String) invObject.getAttribute(GATEWAY_ATTR_NAME).getValue();

                // A gateway id without a name is turned back into a name by scanning the cached
                // map for that id; the first match wins.
                if (networkId != null && networkName == null) {
                    Map<String, String> osNetworks = GatewayNameIdCache.get(key);
                    for (Map.Entry<String, String> entry : osNetworks.entrySet()) {
                        if (entry.getValue().equals(networkId)) {
                            networkName = entry.getKey();
                            invObject.getAttribute(GATEWAY_ATTR_NAME).setValue(networkName);
                            break;
                        }
                    }
                }
            }
        }
        // Runs on every call, not only after a reload, and translates the selected gateway name
        // into its network id under the remembered key. A name missing from the map sets the id to
        // null. If the cache entry is gone, the caught NullPointerException leaves the id
        // unchanged.
        if (osTarget != null && tenant != null) {
            String key = osTarget + "|" + tenant;

            String networkName = (String) invObject.getAttribute(GATEWAY_ATTR_NAME).getValue();
            try {
                String networkId = GatewayNameIdCache.get(key).get(networkName);
                invObject.getAttribute(GATEWAY_ID_ATTR_NAME).setValue(networkId);
            } catch (NullPointerException e) {
                // ok, networkId not in map yet.
            }
        }
    }

    @Override
    public void save(IOWBCDTObjectValidationError log, IInvObjectMutator57 invObject) {
        String gatewayId = (String) invObject.getAttribute(GATEWAY_ID_ATTR_NAME).getValue();
        
        // If there is a gateway set, overwrite the gateway network with its resolved OID;
        // the attribute is made writeable only for this update.
        if (gatewayId != null) {
            String oid = OSCache.resolveUUID(gatewayId);
            invObject.getAttribute(GATEWAY_NETWORK_ATTR).setAttributeProperty(OWBCDTAttrProp.NOT_WRITEABLE, false);
            invObject.getAttribute(GATEWAY_NETWORK_ATTR).setValue(oid);
            invObject.getAttribute(GATEWAY_NETWORK_ATTR).setAttributeProperty(OWBCDTAttrProp.NOT_WRITEABLE, true);
        }
    }

}
