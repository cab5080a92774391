/*
 * Manages OpenStack subnets through an injected openstack4j client, translating between a
 * string-keyed data map and Subnet models. create and update build a Subnet with buildObject, send
 * it to the networking API, attach or detach it on a router interface as the map requests, then
 * refill the same map through getDataMap. delete detaches the subnet, strips its fixed IPs from
 * ports and then removes it. discover, getNameList and getIdNameMap list only the current
 * project's subnets, and discover also rebuilds router attachment keys from router-interface
 * ports. Callers pass the map in and read results back from it after each call.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Factory;
import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.network.AttachInterfaceType;
import org.openstack4j.model.network.IP;
import org.openstack4j.model.network.IPVersionType;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.RouterInterface;
import org.openstack4j.model.network.Subnet;
import org.openstack4j.model.network.builder.SubnetBuilder;

public class SubnetProvider extends AbstractProvider implements IOSEntityProvider {
  
  private static Logger log4j = Logger.getLogger(SubnetProvider.class);
  
  @Inject
  public SubnetProvider(OSClient os) {
    super(os);
  }
  
  @Override
  public void create(Map<String, Object> dataMap) {
    Subnet subnet = (Subnet)buildObject(IOpenStackDefs.CrudOperation.CREATE, dataMap);
    subnet = os.networking().subnet().create(subnet);
    
    // "Attach-Subnet" must be present, since a missing value fails when unboxed to boolean.
    boolean isAttach = (Boolean)dataMap.get("Attach-Subnet");
    if (isAttach) {
      String routerId = (String)dataMap.get("Router-Id");
      RouterInterface routerInterface = os.networking().router().attachInterface(routerId, AttachInterfaceType.SUBNET, subnet.getId());
      String portId = routerInterface.getPortId();
      // The router interface port id is kept in the map so that later update and delete calls can
      // detach the subnet with it.
      dataMap.put("Port-Id", portId);
      
      // Only create runs the router gateway step; update attaches without it.
      updateRouterGateway(routerId);
    }
    // Refills the map from the server's copy, so generated values such as the id and gateway reach
    // the caller.
    getDataMap(subnet, dataMap);
  }

  @Override
  public void update(Map<String, Object> dataMap) {
    Subnet subnet = (Subnet)buildObject(IOpenStackDefs.CrudOperation.UPDATE, dataMap);
    subnet = os.networking().subnet().update(subnet);
    
    boolean isAttach = (Boolean)dataMap.get("Attach-Subnet");
    String routerId = (String)dataMap.get("Router-Id");
    String portId = (String)dataMap.get("Port-Id");
    // Acts only when the requested state differs from the current one, as judged by whether
    // Port-Id is set: attach when there is no port, detach and clear Port-Id when one exists,
    // otherwise nothing changes.
    if (isAttach && portId == null) {
      RouterInterface routerInterface = os.networking().router().attachInterface(routerId, AttachInterfaceType.SUBNET, subnet.getId());
      portId = routerInterface.getPortId();
      dataMap.put("Port-Id", portId);
    } else if (!isAttach && portId != null) {
      os.networking().router().detachInterface(routerId, subnet.getId(), portId);
      dataMap.put("Port-Id", null);
    }
    getDataMap(subnet, dataMap);
  }

  @Override
  public void delete(Map<String, Object> dataMap) {
    String subnetId = (String)dataMap.get("Subnet-Id");
    String routerId = (String)dataMap.get("Router-Id");
    String portId = (String)dataMap.get("Port-Id");
    // A subnet with no Router-Id skips the detach; otherwise the stored Port-Id names the
    // interface to remove.
    if (routerId != null) {
      os.networking().router().detachInterface(routerId, subnetId, portId);
    }
    // Strip this subnet's fixed IPs from every port before deleting the subnet
    try {
      List<? extends Port> ports = os.networking().port().list();
      for (Port port : ports) {
        boolean needsUpdate = false;
        // Iterates over a copy of the fixed IPs while port is rebuilt, and each rebuild starts
        // from the previous one, so a port with two IPs on this subnet has both removed and is
        // updated once.
        Set<IP> ipSet = new HashSet<IP>(port.getFixedIps());
        for (IP fixedIP : ipSet) {
          if (subnetId.equals(fixedIP.getSubnetId())) {
            log4j.info("Port: " + port.toString());  
            port = Builders.port().from(port)
                .removeFixedIp(fixedIP.getIpAddress(), subnetId).build();
            needsUpdate = true;
          }
        }
        if (needsUpdate) {
          os.networking().port().update(port);
        }
      }
    } catch(ClientResponseException e) {
      log4j.warn("Failed to update port: " + e.getMessage());
    }
    os.networking().subnet().delete(subnetId);
  }

  @Override
  public Map<String, Object> getDataMap(ModelEntity entity, Map<String, Object> dataMap) {
    Subnet subnet = (Subnet)entity;

    dataMap.put("Subnet-Id", subnet.getId());
    dataMap.put("Tenant-Id", subnet.getTenantId());
    dataMap.put("Subnet-Name", subnet.getName());
    dataMap.put("Network-Id", subnet.getNetworkId());
    dataMap.put("CIDR-Address", subnet.getCidr());
    dataMap.put("Gateway", subnet.getGateway());
    dataMap.put("Enable-DHCP", subnet.isDHCPEnabled());

    // Network and project names are looked up through OSCache so the map carries display names as
    // well as ids.
    String networkName = OSCache.resolveNetworkId(os, subnet.getNetworkId());
    dataMap.put("Network-Name", networkName);
    
    String tenantName = OSCache.resolveTenantId(os, subnet.getTenantId());
    dataMap.put("Project", tenantName);

    return dataMap;
  }

  @Override
  public ModelEntity buildObject(IOpenStackDefs.CrudOperation operation, Map<String,Object> dataMap) {
    switch(operation) {
    case CREATE:
      // Only a value whose text is "true" in any case enables DHCP: Boolean.TRUE and "TRUE" give
      // true, while null (read as "null") and "yes" give false.
      boolean isDHCP = new Boolean(String.valueOf(dataMap.get("Enable-DHCP")));
      // Create always uses IPv4, and takes only the CIDR, name, network and DHCP flag from the
      // map.
      SubnetBuilder builder = Builders.subnet()
          .cidr((String)dataMap.get("CIDR-Address"))
          .name((String)dataMap.get("Subnet-Name"))
          .networkId((String)dataMap.get("Network-Id"))
          .enableDHCP(isDHCP)
          .ipVersion(IPVersionType.V4);
      return builder.build();
    case UPDATE:
      // Update reads the existing subnet and changes only its name and DHCP flag, so CIDR and
      // network edits in the map are ignored here.
      Subnet subnet = os.networking().subnet().get((String)dataMap.get("Subnet-Id"));
      isDHCP = new Boolean(String.valueOf(dataMap.get("Enable-DHCP")));
      builder = subnet.toBuilder()
          .name((String)dataMap.get("Subnet-Name"))
          .enableDHCP(isDHCP);
      return builder.build();
    // Operations other than create and update yield null.
    default:
      return null;
    }
  }
  
  @Override
  public List<SimpleDiscoveredService> discover() {
    List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
    try {
      // The project id filters out subnets of other tenants that the client can list.
      String currentTenant = OSClientManager.getProjectId(os); 
      List<? extends Subnet> subnetList = os.networking().subnet().list();
      // Ports are listed once and reused for every subnet.
      List<? extends Port> ports = os.networking().port().list();
      for (Subnet subnet : subnetList) {
        if (!subnet.getTenantId().equals(currentTenant))
          continue;

        String subnetId = subnet.getId();

        Map<String, Object> dataMap = Maps.newHashMap();
        getDataMap(subnet, dataMap);
        
        // Record the first router interface port attached to this subnet
        outer:
        for (Port port : ports) {
          Set<IP> ipSet = new HashSet<IP>(port.getFixedIps());
          String deviceOwner = port.getDeviceOwner();
          // Only ports whose device owner is NETWORK_ROUTER_INTERFACE count as router attachments.
          if (!NETWORK_ROUTER_INTERFACE.equals(deviceOwner))
            continue;
              
          for (IP fixedIP : ipSet) {
            // The labeled break stops at the first matching port, so a subnet with several router
            // interfaces records only the first in list order; a subnet with none gets no
            // Router-Id, Attach-Subnet or Port-Id entries.
            if (subnetId.equals(fixedIP.getSubnetId())) {
              // A router interface port's device id is the id of its router.
              String routerId = port.getDeviceId();
              dataMap.put("Router-Id", routerId);
              dataMap.put("Attach-Subnet", true);
              dataMap.put("Port-Id", port.getId());
              break outer;
            }
          }
        }
        
        SimpleDiscoveredService service = new SimpleDiscoveredService();
        service.setEntityType(OSObjectType.SUBNET.getEntityType());
        service.setDataMap(dataMap);
        serviceList.add(service);
      }
    } catch(Exception e) {
      throw e;
    }
    return serviceList;
  }

  @Override
  public List<String> getNameList() {
    String currentTenant = OSClientManager.getProjectId(os); 
    List<String> nameList = Lists.newArrayList();
    List<? extends Subnet> subnetList = os.networking().subnet().list();
    for (Subnet subnet : subnetList) {
      // Repeated or null names are added as they are, so the list can hold duplicates.
      if (!subnet.getTenantId().equals(currentTenant))
        continue;
      nameList.add(subnet.getName());
    }
    return nameList;
  }

  @Override
  public Map<String, String> getIdNameMap() {
    String currentTenant = OSClientManager.getProjectId(os); 
    Map<String,String> nameMap = Maps.newHashMap(); 
    List<? extends Subnet> subnetList = os.networking().subnet().list();
    for (Subnet subnet : subnetList) {
      if (!subnet.getTenantId().equals(currentTenant))
        continue;
      // Keyed by id, so two subnets sharing a name both appear.
      nameMap.put(subnet.getId(), subnet.getName());
    }
    return nameMap;
  }

  // Marks the router service's gateway as provisioned and redeploys it, if not already done
  private void updateRouterGateway(String routerId) {
    try {
      IAdaptiveServiceMgr57 asMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
      List<String> oidList = asMgr.indexQuery(ROUTER_DEFINITION_OID, "Router-Id", routerId);
      // Acts only when exactly one router service is indexed under this Router-Id; zero or several
      // matches leave everything unchanged.
      if (oidList != null && oidList.size() == 1) {
        String oid = oidList.get(0);
        IAdaptiveService57 routerService = asMgr.getService(oid);
        // The attribute is read as text, so any value other than "true" counts as not provisioned.
        boolean isGatewayProvisioned = new Boolean(routerService.getAttribute("Gateway-Provisioned").getValueAsString());
        if (!isGatewayProvisioned) {
          routerService.getAttribute("Gateway-Provisioned").setValue(true);
          IDSObjectMgr57 objMgr = Factory.getInstance(IDSObjectMgr57.class);
          // The flag is saved to inventory first, then the service is deployed under jobID.
          objMgr.saveInvObject((IInvObject54)routerService);
          
          IServiceMgr57 serviceMgr = Factory.getInstance(IServiceMgr57.class);
          serviceMgr.deployService(oid, jobID);
        }
      }
    } catch(Exception e) {
      // Failures are printed and not rethrown, so create still completes when this step fails.
      e.printStackTrace();
    }
  }
}
