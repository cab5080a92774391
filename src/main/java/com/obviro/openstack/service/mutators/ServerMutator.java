/*
 * Drives a server's create form against an OpenStack controller. When the target or project
 * changes, runThroughEdits loads image, flavor and network names from OSCache as the valid
 * choices, and on every call it maps the chosen names to their ids. isMembershipAvailable locks
 * memberships once the server is active. preDeploy gathers each Personality member's file path and
 * contents into one attribute before deployment. osTarget and tenant hold the last target and
 * tenant context this instance loaded choices for.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.common.binder.Factory;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.api.IServiceMember57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;
import com.obviro.runtime.OWSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ServerMutator extends MutatorAdapter implements IOpenStackDefs {

    private static Logger log4j = Logger.getLogger(ServerMutator.class);

    private static final String CONTROLLER_ATTR_NAME        = "OpenStackServer.create_vmTARGET";
    private static final String TENANT_ATTR_NAME            = "OpenStackServer.create_Project";
    private static final String FLAVOR_ATTR_NAME            = "OpenStackServer.create_Flavor";
    private static final String IMAGE_ATTR_NAME             = "OpenStackServer.create_Image";
    private static final String NETWORKS_ATTR_NAME          = "OpenStackServer.create_Selected-Networks";
    private static final String NETWORK_IDS_ATTR_NAME       = "OpenStackServer.create_Network-Id-List";
    private static final String SERVER_ID_ATTR_NAME         = "OpenStackServer.create_Server-Id";
    private static final String FLAVOR_ID_ATTR_NAME         = "OpenStackServer.create_Flavor-Id";
    private static final String IMAGE_ID_ATTR_NAME          = "OpenStackServer.create_Image-Id";
    private static final String TENANT_ID_ATTR_NAME         = "OpenStackServer.create_Tenant-Id";
    private static final String STATUS_ATTR_NAME            = "OpenStackServer.create_Server-Status";
    private static final String PERSONALITY_ATTR_NAME       = "OpenStackServer.create_Personality-Scripts";

    /**
     * Remembers, per instance, the last controller and tenant context. runThroughEdits reloads the
     * choice lists only when the target or a non-null project name differs from these.
     */
    String osTarget = null;
    String tenant = null;
    
    @Override
    public void initialize(IInvObjectMutator57 invObject) {
        if (((IInvObject54)invObject).isNew()) {
            invObject.getAttribute(SERVER_ID_ATTR_NAME).setValue(OSUtil.getTemporaryId());
            invObject.getAttribute(SERVER_ID_ATTR_NAME).setAttributeProperty(OWBCDTAttrProp.HIDDEN, true);
        }
    }
    
    @Override
    public void runThroughEdits(IInvObjectMutator57 invObject) {
        String targetOID = (String) invObject.getAttribute(CONTROLLER_ATTR_NAME).getValue();
        String tenantName = (String) invObject.getAttribute(TENANT_ATTR_NAME).getValue();
        String tenantId = (String) invObject.getAttribute(TENANT_ID_ATTR_NAME).getValue();
        
        if (targetOID != null && (!targetOID.equals(osTarget) || (tenantName != null && !tenantName.equals(tenant)))) {
            osTarget = targetOID;
            tenant = tenantName;
            // Only a missing tenant id switches to the admin context. A temporary id still uses
            // the project name here, but then no networks are offered below.
            if (tenantId == null) {
                tenant = ADMIN_CONTEXT;
            }

            Map<String, String> flavorMap = OSCache.getFlavorNameMap(osTarget, tenant);
            Map<String, String> imageMap = OSCache.getImageNameMap(osTarget, tenant);
            // A tenant counts as provisioned only when it has a tenant id that does not start with
            // the temporary prefix; only then are project networks looked up.
            boolean isTenantProvisioned = (tenantId != null && !tenantId.startsWith(TEMPORARY_ID_PREFIX));

            Set<String> imageNames = new HashSet<>(imageMap.keySet());
            invObject.getAttribute(IMAGE_ATTR_NAME).setValidValues(imageNames);

            Set<String> flavorNames = new HashSet<>(flavorMap.keySet());
            invObject.getAttribute(FLAVOR_ATTR_NAME).setValidValues(flavorNames);
            
            if (isTenantProvisioned) {
                Map<String, String> networkMap = OSCache.getNetworkNameMap(osTarget, tenant);
                if (networkMap != null) {
                    Set<String> networkNames = new HashSet<>(networkMap.keySet());
                    invObject.getAttribute(NETWORKS_ATTR_NAME).setValidValues(networkNames);
                }
            }
            Set<String> networkNames;
            // Without a provisioned tenant, the network choices are whatever valid values the
            // attribute already carries, or an empty set when it has none.
            if (invObject.getAttribute(NETWORKS_ATTR_NAME).getValidValues() != null) {
                networkNames = invObject.getAttribute(NETWORKS_ATTR_NAME).getValidValues();
            } else {
                networkNames = new HashSet<String>();
            }
            // The network selection is mandatory only when there is a real choice of two or more
            // networks. With one network it is filled in automatically, and with none it stays
            // optional.
            boolean hasMultipleNets = networkNames.size() > 1;
            invObject.getAttribute(NETWORKS_ATTR_NAME).setAttributeProperty(OWBCDTAttrProp.MANDATORY, hasMultipleNets);
            
            if (networkNames.size() == 1) {
                // The value is stored as a list even for a single network, because the block below
                // reads the attribute back as a List.
                List<String> list = new OWSet<>(String.class);
                list.addAll(networkNames);
                invObject.getAttribute(NETWORKS_ATTR_NAME).setValue(list);
            }
        }
        // Runs on every call once a target is known. The chosen image and flavor names are mapped
        // to ids through the cached maps, so a name missing from a map writes a null id.
        if (osTarget != null) {
            String flavorName = (String) invObject.getAttribute(FLAVOR_ATTR_NAME).getValue();
            String imageName = (String) invObject.getAttribute(IMAGE_ATTR_NAME).getValue();
            String imageId = OSCache.getImageNameMap(osTarget, tenant).get(imageName);
            String flavorId = OSCache.getFlavorNameMap(osTarget, tenant).get(flavorName);
            invObject.getAttribute(IMAGE_ID_ATTR_NAME).setValue(imageId);
            invObject.getAttribute(FLAVOR_ID_ATTR_NAME).setValue(flavorId);
            
            @SuppressWarnings("unchecked")
            List<String> networks = (List<String>) invObject.getAttribute(NETWORKS_ATTR_NAME).getValue();
            // Network names are mapped to ids in selection order, and names not in the network map
            // are dropped. For example, selecting 'net-a' and 'gone' with only 'net-a' known
            // yields a one-id list. With no networks selected, the id list keeps its previous
            // value.
            if (networks != null && !networks.isEmpty()) {
                List<String> networkIds = new OWSet<>(String.class);
                Map<String, String> networkMap = OSCache.getNetworkNameMap(osTarget, tenant);
                for (String name : networks) {
                    String id = networkMap.get(name);
                    if (id != null) {
                        networkIds.add(id);
                    }
                }
                invObject.getAttribute(NETWORK_IDS_ATTR_NAME).setValue(networkIds);
            }
        }
    }

    
    /**
     * Checks if membership of a particular association can be specified on the service.
     * Memberships are not available once the server is active.
     * 
     * @param service the server service
     * @param membershipName name of the membership we are asking about
     * @return true if edits are to be allowed, false if they should be restricted   
     */
    @Override
    public boolean isMembershipAvailable(IAdaptiveService57 service, String membershipName) {
        // The comparison ignores case, so 'ACTIVE' and 'Active' also lock memberships; any other
        // status, including an empty one, allows edits.
        String status = service.getAttribute(STATUS_ATTR_NAME).getValueAsString();
        if (status.equalsIgnoreCase("active")) {
            return false;
        }
        return true;
    }
    
    /**
     * Called prior to this service being deployed. Collects the file path and contents of every
     * Personality service member into the personality scripts attribute.
     * 
     * @param invObject the server service
     * @param jobID id of the deployment job
     * 
     * @return true, so deployment continues, or false if the personality scripts could not be collected
     */
    @Override
    public boolean preDeploy(IInvObjectMutator57 invObject, String jobID) {
        IAdaptiveService57 service = (IAdaptiveService57) invObject;
        List<IServiceMember57> personalityServices = service.getServiceMemberList(PERSONALITY_ROLE); 
        // With no Personality members, the scripts attribute is not touched and deployment
        // continues.
        if (personalityServices != null && !personalityServices.isEmpty()) {
            List<String> oidList = Lists.newArrayList();
            for (IServiceMember57 member : personalityServices) {
                String oid = member.getServiceOID();
                oidList.add(oid);
            }
            try {
                // Members only carry object ids, so the full services are fetched in one batch
                // from the service manager.
                IAdaptiveServiceMgr57 asMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
                List<IAdaptiveService57> serviceList = asMgr.getServices(oidList);
                OWSet<String> scriptList = new OWSet<>(String.class);

                // Collect the file path and contents of each Personality service member
                for (IAdaptiveService57 personality : serviceList) {
                    try {
                    String path = (String)personality.getAttribute("File-Path").getValue();
                    String contents = (String)personality.getAttribute("Contents").getValue();
                    // Each entry has the form FILE-PATH:<trimmed path>=CONTENTS:<contents>; for
                    // example, path ' /etc/motd ' with contents 'hi' gives
                    // 'FILE-PATH:/etc/motd=CONTENTS:hi'.
                    scriptList.add("FILE-PATH:" + path.trim() + "=CONTENTS:" + contents);
                    } catch (NullPointerException e) {
                        // Personality service without a file path; skip it
                        e.printStackTrace();
                    }
                }
                // The collected set replaces the attribute's previous value. A failure anywhere in
                // fetching or storing is printed and returns false instead of throwing.
                service.getAttribute(PERSONALITY_ATTR_NAME).setValue(scriptList);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }        
        return true;
    }

    /**
     * Reverses the Key:Value pair in a Map 
     * 
     * @param incomingMap
     * @return outgoingMap
     */
    private Map<String, String> reverseMap(Map<String, String> incomingMap) {
        // If two keys share a value, only one of them survives as the new key, so the reversed map
        // can have fewer entries than the input.
        Map<String, String> outgoingMap = Maps.newHashMap();
        for (Map.Entry<String, String> entry : incomingMap.entrySet()) {
            outgoingMap.put(entry.getValue(), entry.getKey());
        }
        return outgoingMap;
    }
}
