/*
 * Drives the OpenStack servers behind VNF deployment units (VDUs) through openstack4j. It picks or
 * creates matching flavors, lists servers with their images, flavors and ports, deletes the
 * inventory service indexed for a server, and links a server's inventory service, connection
 * points and a managed equipment resource. The lifecycle operations start, stop, resume, suspend,
 * heal and migrate send one server action per VDU. On success each logs a job message and
 * registers a status monitor with the VNF's lifecycle process monitor, so completion is tracked
 * after the call returns. The injected jobId is shared by every job message, task and discovery,
 * and currentVnfId lets OpenStack discovery run once per run of consecutive VDUs from the same
 * VNF.
 */
package com.obviro.openstack.nfv;

import com.obviro.common.binder.Factory;
import com.obviro.common.binder.Inject;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.domain.model.IDescriptorCache;
import com.obviro.nfv.lifecycle.interfaces.IJobStateMonitor;
import com.obviro.nfv.lifecycle.notification.interfaces.ILifecycleProcessManager;
import com.obviro.nfv.lifecycle.notification.interfaces.ILifecycleProcessMonitor;
import com.obviro.nfv.vim.interfaces.IVimResourceManager;
import com.obviro.nfv.vim.interfaces.IVimVnfManager;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.nfv.lifecycle.monitor.builder.OSMonitorBuilders;
import com.obviro.openstack.util.OSUtil;
import com.obviro.openstack.util.ServerUtil;
import com.obviro.redcell.rci.discovery.equipment.IDiscoveryProcessor;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.equipment.IEquipmentMgr57;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.ITaskMgr57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.redcell.service.api.ServiceProperty;
import com.obviro.rest.nfv.api.descriptor.ResourceCreationMethod;
import com.obviro.rest.nfv.api.descriptor.VDU;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;
import com.obviro.rest.nfv.api.nfvi.VirtualMachine;
import com.obviro.rest.nfv.api.nfvi.builders.VirtualMachineBuilder;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.rest.nfv.api.record.VduRecord;
import com.obviro.rest.nfv.api.record.VduStatus;
import com.obviro.rest.nfv.api.record.VnfRecord;
import com.obviro.rest.nfv.api.record.VnfcConnectionPointRec;
import com.obviro.rest.nfv.api.record.VnfcInstance;
import com.obviro.rest.nfv.api.record.builders.VduRecordBuilder;
import com.obviro.rest.nfv.api.record.builders.VnfcConnectionPointRecBuilder;
import com.obviro.rest.nfv.api.record.builders.VnfcInstanceBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.compute.Action;
import org.openstack4j.model.compute.Flavor;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.compute.Server.Status;
import org.openstack4j.model.compute.actions.LiveMigrateOptions;
import org.openstack4j.model.image.Image;
import org.openstack4j.model.network.IP;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.Subnet;

public class VimVnfManager implements IVimVnfManager {

   private static Logger log4j = Logger.getLogger(VimVnfManager.class);
   /**
    * Job identifier passed to service deletion, task execution, OpenStack discovery, the client
    * lookup in runAction and every Jobs message. It stays null until setJobId is called.
    */
   private String jobId = null;

   /**
    * VNF id of the VDU whose resync last ran. resyncForVM compares each VDU against it, so VDUs
    * from VNFs A, A, B trigger discovery twice, while A, B, A trigger it three times.
    */
   private String currentVnfId = null;

   /**
    * Filled in by the binder's injection before the manager is used for a job.
    */
   @Inject
   public void setJobId(String jobId) {
      this.jobId = jobId;
   }

   /**
    * Finds the adaptive Server service indexed under the VDU's server id and deletes it through
    * the service manager under the current job. Nothing happens when the VDU has no server id. Any
    * exception is printed and not rethrown, so callers never see a failure from this method.
    */
   @Override
   public void terminate(VIM vim, VduRecord vdu) {
      String serverId = vdu.getVirtualMachineId();
      if (serverId == null) {
         return;
      }
      try {
         IAdaptiveServiceMgr57 asMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
         List<String> oidList = asMgr.indexQuery(IOpenStackDefs.SERVER_DEFINITION_OID, "Server-Id", serverId);
         // Exactly one index match is required; zero or several matches leave every service in
         // place.
         if (oidList != null && oidList.size() == 1) {
            String oid = oidList.get(0);
            IServiceMgr57 serviceMgr = Factory.getInstance(IServiceMgr57.class);
            boolean success = serviceMgr.deleteService(oid, jobId);
            if (success) {
               // After a successful delete, builds a copy of the record with equipment, service,
               // server, address, hostname and VIM cleared and the status set to OFFLINE.
               vdu = vdu.toBuilder()
                  .equipmentOid(null)
                  .serviceOid(null)
                  .virtualMachineId(null)
                  .ipAddress(null)
                  .hostname(null)
                  .vimId(null)
                  .status(VduStatus.OFFLINE)
                  .build();
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns the id of the first listed flavor whose vCPUs, RAM and disk all equal the VDU's
    * requirements. If none matches, a flavor is created with zero swap. For example, cpu 2, memory
    * 4096 and disk 20 with no match create a flavor named "cpu-2-ram-4096-disk-20". A later call
    * with the same sizes then finds that flavor instead of creating another.
    */
   @Override
   public String resolveFlavorId(VIM vim, VduRecord vdu) throws Exception {
      int cpu = vdu.getCpuRequired();
      int disk = vdu.getDiskRequired();
      int memory = vdu.getMemoryRequired();
      OSClient os = VimUtil.getOsClient(vim);
      List<? extends Flavor> flavors = os.compute().flavors().list();
      for (Flavor f : flavors) {
         // All three sizes must be equal, so a flavor that is larger in any one of them is not
         // reused.
         if (cpu == f.getVcpus() && memory == f.getRam() && disk == f.getDisk()) {
            return f.getId();
         }
      }
      //No flavor that matches so we need to create one.
      String name = String.format("cpu-%d-ram-%d-disk-%d", cpu, memory, disk);
      Flavor flavor = Builders.flavor()
            .disk(disk)
            .vcpus(cpu)
            .ram(memory)
            .swap(0)
            .name(name)
            .build();
      // The returned id is the one in the create response, not one set on the built flavor.
      flavor = os.compute().flavors().create(flavor);
      return flavor.getId();
   }

   /**
    * Builds one VirtualMachine per server in the namespace. Its status is mapped from the Nova
    * state, and its networks and port names come from Neutron ports. Images and flavors are listed
    * with the VIM's default client before the client is switched to the namespace, so the lookup
    * maps come from that scope.
    */
   @Override
   public List<VirtualMachine> discover(VIM vim, String namespace) throws Exception {
      OSClient os = VimUtil.getOsClient(vim);
      List<? extends Image> images = os.images().list();
      List<? extends Flavor> flavors = os.compute().flavors().list();
      Map<String, Image> imageMap = Maps.newHashMap();
      Map<String, Flavor> flavorMap = Maps.newHashMap();
      for (Image i : images) {
         imageMap.put(i.getId(), i);
      }
      for (Flavor f : flavors) {
         flavorMap.put(f.getId(), f);
      }
      // The client is replaced here, so servers and ports below are listed within the given
      // namespace.
      os = VimUtil.getOsClient(vim, namespace);
      Map<String, VirtualMachine> serverMap = Maps.newHashMap();
      List<? extends Server> servers = os.compute().servers().list();
      for (Server server :  servers) {
         String serverId = server.getId();
         Status status = server.getStatus();
         VduStatus vduStatus = null;
         // PAUSED and SUSPENDED map to SUSPENDED, STOPPED and SHUTOFF map to STOPPED, ERROR maps
         // to FAILED, and ACTIVE and every other state, such as BUILD or REBOOT, map to NORMAL.
         switch (status) {
            case PAUSED:
               //fall through
            case SUSPENDED:
               vduStatus = VduStatus.SUSPENDED;
               break;
            case STOPPED:
               //fall through
            case SHUTOFF:
               vduStatus = VduStatus.STOPPED;
               break;
            case ERROR:
               vduStatus = VduStatus.FAILED;
               break;
            case ACTIVE:
               vduStatus = VduStatus.NORMAL;
               break;
            default:
               vduStatus = VduStatus.NORMAL;
         }
         VirtualMachine vm = com.obviro.rest.nfv.api.nfvi.Builders.virtualMachine()
            .serverId(serverId)
            .name(server.getName())
            .namespace(namespace)
            .status(vduStatus)
            .hypervisorHost(server.getHypervisorHostname())
            .build();
         // Sizes and image are taken only when both the flavor id and the image id are found in
         // the maps built above.
         Flavor flavor = flavorMap.get(server.getFlavorId());
         Image image = imageMap.get(server.getImageId());
         if (flavor != null && image != null) {
            vm.toBuilder()
               .cpu(flavor.getVcpus())
               .ram(flavor.getRam())
               .disk(flavor.getDisk())
               .image(image.getName())
               .imageId(image.getId());
         }
         // Keyed by server id so that the port pass below can find a port's server with one
         // lookup.
         serverMap.put(serverId, vm);
      }

      // Ports whose device id is not one of the listed servers belong to other devices and are
      // ignored.
      List<? extends Port> ports = os.networking().port().list();
      for (Port p : ports) {
         String serverId = p.getDeviceId();
         if (serverMap.containsKey(serverId)) {
            String networkId = p.getNetworkId();
            VirtualMachine vm = serverMap.get(serverId);
            vm.getNetworkIds().add(networkId);
            // Each port name is added once per server, so two ports with the same name show up
            // once in the list.
            if (!vm.getPorts().contains(p.getName())) {
               vm.getPorts().add(p.getName());
            }
         }
      }
      // The order of the returned list follows HashMap iteration, not the order in the server
      // listing.
      return Lists.newArrayList(serverMap.values());
   }

   /**
    * Resolves with resync enabled, so OpenStack discovery can run before the service lookup.
    */
   @Override
   public void resolveVMResources(VIM vim, VduRecord vduRecord) {
      resolveVMResources(vim, vduRecord, true);
   }

   /**
    * Finds the single Server service for the VDU's server id and reads its managed resource,
    * floating IP, host, flavor and image. It then refreshes connection points, may create a
    * managed equipment resource, links the service to the equipment, and builds a record with
    * sizes from the server's flavor. It returns early when there is no server id, when there is
    * not exactly one matching service, or when the VDU already names the service's equipment. Any
    * exception is logged as a warning and not rethrown.
    */
   public void resolveVMResources(VIM vim, VduRecord vduRecord, boolean resync) {
      String serverId = vduRecord.getVirtualMachineId();
      String vduEquipmentOid = vduRecord.getEquipmentOid();
      try {

         // StringUtils.isEmpty treats null and "" alike, so both skip resolution.
         if (StringUtils.isEmpty(serverId)) {
            log4j.error("No server-id supplied to resolve VM resources...");
            log4j.error("Skipping resource creation...");
            return;
         }

         // Discovery runs before the index query, so the Server service found next reflects what
         // discovery recorded for current OpenStack objects.
         if (resync) {
            resyncForVM(vim, vduRecord);
         }

         IAdaptiveServiceMgr57 serviceMgr = Factory.getInstance(IAdaptiveServiceMgr57.class);
         List<String> oidList = serviceMgr.indexQuery(IOpenStackDefs.SERVER_DEFINITION_OID, "Server-Id", serverId);
         // Zero or duplicate matches end resolution quietly, leaving the record unchanged.
         if (oidList == null || oidList.size() != 1) {
            return;
         }

         String oid = oidList.get(0);
         IAdaptiveService57 service = serviceMgr.getService(oid);
         // Each attribute value is cast to String. A value of another type throws
         // ClassCastException, which ends in the catch below.
         String equipmentOid = (String) service.getAttribute("Managed-Resource").getValue();
         String ipAddress = (String) service.getAttribute("Floating-IP-Address").getValue();
         String hostname = (String) service.getAttribute("Host").getValue();
         String flavorId = (String) service.getAttribute("Flavor-Id").getValue();
         String imageId = (String) service.getAttribute("Image-Id").getValue();
         // The VDU already points at the same equipment as the service, so the link is in place
         // and nothing more is done.
         if (vduEquipmentOid != null && vduEquipmentOid.equals(equipmentOid)) {
            return;
         }

         // The service has no managed resource yet, so the server object is updated with the
         // floating IP first.
         if (equipmentOid == null) {
            //found openstack server now update server-object
            ServerUtil.updateServer(serverId, ipAddress);
         }

         //found openstack server now update vnfccp's
         updateVnfcConnectionPoints(vim, vduRecord);
         // Components are read after updateVnfcConnectionPoints has run over the record's
         // connection points.
         List<VnfcInstance> components = vduRecord.getVnfcInstances();
         String descriptorId = vduRecord.getDescriptorId();
         IDescriptorCache descriptorCache = Factory.getInstance(IDescriptorCache.class);
         VDU vduDescriptor = (VDU) descriptorCache.get(descriptorId);
         // Only NFV_MODEL, VIM_MODEL and CREATE_RESOURCE_ONLY take the management address and may
         // create equipment. Other creation methods keep the floating IP read from the service.
         if (ResourceCreationMethod.NFV_MODEL.equals(vduDescriptor.getResourceCreationMethod()) ||
               ResourceCreationMethod.VIM_MODEL.equals(vduDescriptor.getResourceCreationMethod()) ||
               ResourceCreationMethod.CREATE_RESOURCE_ONLY.equals(vduDescriptor.getResourceCreationMethod()) ) {
             //Overwriting the Ip address if mgmt port not null
             String mgtIPAddress = getMgtIPAddress(vim, vduRecord);
             // The address of a management connection point, secondary first, replaces the
             // floating IP when one is found.
             if (mgtIPAddress != null) {
               ipAddress = mgtIPAddress;
             }
             vduRecord.toBuilder().ipAddress(ipAddress);

             // Equipment is created only when neither the VDU nor the service already names one. A
             // null result leaves the service unlinked below.
             if (vduEquipmentOid == null && equipmentOid == null) {
               //Invoke the create equipment to create a new managed resource
               equipmentOid = createManagedResource(vim, vduRecord, vduDescriptor);
             }
         }

         // With equipment known, either existing or just created, the service is flagged to manage
         // the VM as a resource, set to resync mode and saved before endpoints are looked up.
         if (equipmentOid != null) {
            service.getAttribute("Manage-VM-as-Resource").setValue(true);
            service.getAttribute("Managed-Resource").setValue(equipmentOid);
            ((AdaptiveServiceInvObject)service).setServiceProperty(ServiceProperty.RESYNC_MODE, true);
            IDSObjectMgr57 objMgr = Factory.getInstance(IDSObjectMgr57.class);
            objMgr.saveInvObject((IInvObject54)service);

            IOWBOMClient bom = Factory.getInstance(IOWBOMClient.class);
            IEquipmentMgr57 eqMgr = Factory.getInstance(IEquipmentMgr57.class);
            // The equipment's primary IP address replaces the earlier value and becomes the
            // address in the final record.
            ipAddress = eqMgr.getPrimaryIPAddress(bom, equipmentOid);

            if (components != null) {
               for (VnfcInstance component : components) {
                  String name = component.getName();
                  // Each component is matched to an equipment endpoint by its name. When no
                  // endpoint has that name, the component falls back to the equipment itself.
                  String endpointOid = eqMgr.findEndPointOid(equipmentOid, name);
                  if (endpointOid == null) {
                     endpointOid = equipmentOid;
                  }
                  List<VnfcConnectionPointRec> connectionPoints = component.getConnectionPoints();
                  if (connectionPoints != null) { //Update every VNFC connection point.
                     for (VnfcConnectionPointRec cp : connectionPoints) {
                        String ifName = cp.getName();
                        // get endpointOid of name
                        String ifOid = eqMgr.findEndPointOid(equipmentOid, ifName);
                        // The interface endpoint is looked up by connection-point name and may be
                        // null when the equipment has no such endpoint.
                        cp = cp.toBuilder().equipmentOid(ifOid).vnfId(vduRecord.getVnfId()).build();
                        if (log4j.isDebugEnabled()) {
                           log4j.debug("Updated VNFCCCP named: " + ifName + " with equipmentOID: " + ifOid);
                        }
                     }
                  }
                  // Builds a component copy tied to the endpoint, VIM, VNF and server, carrying
                  // the connection-point list.
                  component = component.toBuilder()
                        .equipmentOid(endpointOid)
                        .vimId(vim.getUuid())
                        .vnfId(vduRecord.getVnfId())
                        .virtualMachineId(serverId)
                        .connectionPoints(connectionPoints)
                        .build();
               }
            }
         }
         //Update VDU.
         OSClient os = VimUtil.getOsClient(vim);
         // The flavor is fetched with the VIM's default client using the id stored on the service.
         // The record's cpu, memory and disk come from it rather than from the VDU's requirements.
         Flavor flavor = os.compute().flavors().get(flavorId);
         int cpu = flavor.getVcpus();
         int ram = flavor.getRam();
         int disk = flavor.getDisk();
         oid = service.getServiceOID();
         // Combines the equipment, the flavor sizes, the final IP, the service oid, host, flavor,
         // image and components into one rebuilt record.
         vduRecord = vduRecord.toBuilder()
               .equipmentOid(equipmentOid)
               .cpu(cpu)
               .memory(ram)
               .disk(disk)
               .ipAddress(ipAddress)
               .serviceOid(oid)
               .hostname(hostname)
               .flavorId(flavorId)
               .imageId(imageId)
               .vnfcInstances(components)
               .build();

      }
      catch (Exception e) {
         // A failure at any step, including a missing flavor or attribute, ends here with only a
         // warning and a stack trace.
         log4j.warn("Failed to retrieve Openstack Server service for "+serverId);
         e.printStackTrace();
      }
   }
   /*
    * Creates a managed resource for the VDU through the create-resource task
    */
   private String createManagedResource(VIM vim,
         VduRecord vduRecord,
         VDU descriptor) {

       //Needed for createManagedResource* fields
       final String PORT_FIELD_SEPARATOR = "|";
       final String PORT_ENTRY_SEPARATOR = ",";
       final String CREATE_MGD_RSRC_TASK_OID = "com.obviro.redcell.inventory.task.TaskDefinition::-lxTVksNkbl3G03";
       // Every user-data property name below is built from this prefix plus an attribute name.
       final String TASK_DEF_ID_PREFIX = "TASKDEF-1427488143135_";

       //createManagedResource attributes
       final String UD_ATTR_NAME_SYS_OBJ_ID = TASK_DEF_ID_PREFIX + "SysObjectID";
       final String UD_ATTR_NAME_MGT_IP = TASK_DEF_ID_PREFIX + "Mgmt-IP-Address";
       final String UD_ATTR_NAME_DEVICE_NAME = TASK_DEF_ID_PREFIX + "Device-Name";
       final String UD_ATTR_NAME_PORT_LIST = TASK_DEF_ID_PREFIX + "Port-List";
       final String UD_ATTR_NAME_DISC_PROFILE_OID = TASK_DEF_ID_PREFIX + "Discovery-Profile";
       // Read back only after a successful task run, to get the oid of the created equipment.
       final String UD_ATTR_NAME_EQ_MGR_OID = TASK_DEF_ID_PREFIX + "Equipment-Mgr-OID";

       // Stays null on every failure path, which resolveVMResources treats as no equipment
       // created.
       String equipmentOid = null;

       try{
           String sysObjectId = descriptor.getSysObjectId();
           String mgtIPAddress = vduRecord.getIpAddress() ;
           String portList = "";
           String deviceName =  "VNF_"+mgtIPAddress +"_"+ vduRecord.getVirtualMachineId();
           String imageId = vduRecord.getImageId();
           String discProfileOid = null;
           if(imageId != null) {
               // The discovery profile is derived from the image; without an image id it stays
               // null and discovery is skipped later.
               discProfileOid = ServerUtil.getProfileOID(imageId);
           }

           if (log4j.isDebugEnabled()) {
               log4j.debug("createManagedResource method: VDU sysObjectId ("+ sysObjectId+ "), mgt IPAddress (" +mgtIPAddress+ "), device Name (" +deviceName +") discProfileOID ("+discProfileOid+").");
           }

           // Without a sysObjectId no task is created and null is returned.
           if (sysObjectId == null || sysObjectId.isEmpty()) {
               //sysObjectID is mandatory
               return equipmentOid;
           }

           List<VnfcInstance> components = vduRecord.getVnfcInstances();
           if (components != null && components.isEmpty() == false){
             for (VnfcInstance component : components) {
               String componentName = component.getName();
               // Connection Points
               List<VnfcConnectionPointRec> connectionPoints = component.getConnectionPoints();
               for (VnfcConnectionPointRec cp : connectionPoints) {
                       String ifName = cp.getName()==null?"":cp.getName();
                       String ifType = cp.getType()==null?"":cp.getType();
                       String ifDesc = cp.getDescription()==null?"":cp.getDescription();
                       String ifIPAddr = cp.getIpAddress()==null?"":cp.getIpAddress();
                       // Entries are appended across all components in order, so ports from
                       // several components end up in one flat list.
                       portList += (ifName + PORT_FIELD_SEPARATOR + ifType + PORT_FIELD_SEPARATOR + ifDesc
                                       + PORT_FIELD_SEPARATOR + ifIPAddr + PORT_ENTRY_SEPARATOR);
               }
             }
           }

           ITaskMgr57 taskMgr = Factory.getInstance(ITaskMgr57.class);
           // Creates a task from the fixed task definition; the user data below is its input and
           // also carries the equipment oid back.
           ITask57 task = taskMgr.createTask("RC", CREATE_MGD_RSRC_TASK_OID, null);
           IInvObject54 userData = task.getUserData();
           userData.storeProperty(UD_ATTR_NAME_SYS_OBJ_ID, sysObjectId);
           userData.storeProperty(UD_ATTR_NAME_MGT_IP, mgtIPAddress);
           userData.storeProperty(UD_ATTR_NAME_DEVICE_NAME, deviceName);
           userData.storeProperty(UD_ATTR_NAME_PORT_LIST, portList);
           userData.storeProperty(UD_ATTR_NAME_DISC_PROFILE_OID, discProfileOid);
           task.setUserData(userData);
           // A status of 0 counts as success; any other code leaves equipmentOid null.
           int status = task.execute(jobId);
           if (status == 0) {
               equipmentOid = (String)
                       userData.readProperty(UD_ATTR_NAME_EQ_MGR_OID);
           }

           if (log4j.isDebugEnabled()) {
               log4j.debug("createManagedResource method: Added equipmentOid to vduRecord: " + equipmentOid);
           }

           /*
            * Trigger discovery of the new resource, except for the create-resource-only method.
            */
           if (discProfileOid != null && !discProfileOid.isEmpty() && equipmentOid != null && !equipmentOid.isEmpty() &&
              !ResourceCreationMethod.CREATE_RESOURCE_ONLY.equals(descriptor.getResourceCreationMethod()) ){
               // Discovery runs only with a non-empty profile and equipment oid and when the
               // creation method is not CREATE_RESOURCE_ONLY.
               IDiscoveryProcessor iDiscProc = Factory.getInstance(IDiscoveryProcessor.class);
               iDiscProc.discoverResource(equipmentOid, discProfileOid);
               if (log4j.isDebugEnabled()) {
                   log4j.debug("Invoked Redcell's IDiscoveryProcessor.discoverResource method with equipmentOid: " + equipmentOid + " and Disc Profile OID: " + discProfileOid);
               }
           }
           return equipmentOid;

       }catch(Exception e) {
           // Logs the exception and returns whatever equipment oid was set so far, possibly null.
           log4j.warn("createManagedREsource method: Failed to create Managed Resource. Unexpected exception ocurred", e);
           return equipmentOid;
       }
   }

   /**
    * Lists all ports with the VIM's default client and keeps the named ports whose device id is
    * the VDU's server. It maps floating IPs by port id. Each connection point whose name matches a
    * port name, ignoring case, gets a rebuilt record with the port's MAC, network, first fixed IP,
    * subnet CIDR, floating IP as secondary address and VNF id. Exceptions are printed and not
    * rethrown; a null server id throws at the equals call and ends here too.
    */
   private void updateVnfcConnectionPoints(VIM vim, VduRecord vduRecord) {
      try {
         OSClient os = VimUtil.getOsClient(vim);
         Set<Port> ports = Sets.newHashSet();
         Set<String> portIds = Sets.newHashSet();
         String serverId = vduRecord.getVirtualMachineId();
         List<? extends Port> portList = os.networking().port().list();
         for (Port port : portList) {
            if (serverId.equals(port.getDeviceId())) {
               // Matching is by name, so unnamed ports are only logged and never matched.
               if (port.getName() == null) {
                  log4j.warn("Port has no name...\n" + port.toString());
               } else {
                  ports.add(port);
                  portIds.add(port.getId());
               }
            }
         }
         if (!ports.isEmpty()) {
            // Floating IPs are fetched only when at least one port matched. They are keyed by port
            // id, so if two floating IPs share a port the one listed last wins.
            List<? extends NetFloatingIP> floatingIpList = os.networking().floatingip().list();
            Map<String, NetFloatingIP> floatingMap = Maps.newHashMap();
            for (NetFloatingIP floatingIp : floatingIpList) {
               if (portIds.contains(floatingIp.getPortId())) {
                  floatingMap.put(floatingIp.getPortId(), floatingIp);
               }
            }
            List<VnfcInstance> components = vduRecord.getVnfcInstances();
            if (components != null) {
               for (VnfcInstance component : components) {
                  String componentName = component.getName();
                  List<VnfcConnectionPointRec> connectionPoints = component.getConnectionPoints();
                  if (connectionPoints != null) {
                     for (VnfcConnectionPointRec cp : connectionPoints) {
                        String ifName = cp.getName() == null ? null : cp.getName().toLowerCase();
                        for (Port port : ports) {
                           //Port names are compared without regard to case
                           if (ifName != null && ifName.equalsIgnoreCase(port.getName())) {
                              String portNetwork = port.getNetworkId();
                              Network network = os.networking().network().get(portNetwork);
                              List<? extends Subnet> subnets = network.getNeutronSubnets();
                              // Uses the CIDR of the network's first subnet; with no subnets, the
                              // connection point keeps its existing subnet.
                              String cidr = CollectionUtils.isEmpty(subnets)
                                    ? cp.getSubnet() : subnets.get(0).getCidr();
                              String macAddress = port.getMacAddress();
                              Set<? extends IP> ipList = port.getFixedIps();
                              String ipAddress = null;
                              String secondaryIp = null;
                              if (ipList != null) {
                                 // Takes whichever fixed IP the set iterator returns first. An
                                 // empty set throws NoSuchElementException, which ends in the
                                 // outer catch.
                                 ipAddress = ipList.iterator().next().getIpAddress();
                              }
                              NetFloatingIP floatingIp = floatingMap.get(port.getId());
                              if (floatingIp != null) {
                                 log4j.info("FLOATING IP FOUND: " + floatingIp);
                                 // The floating address becomes the secondary IP, which
                                 // getMgtIPAddress prefers over the fixed one.
                                 secondaryIp = floatingIp.getFloatingIpAddress();
                              }
                              cp = cp.toBuilder()
                                 .macAddress(macAddress)
                                 .networkId(portNetwork)
                                 .ipAddress(ipAddress)
                                 .subnet(cidr)
                                 .secondaryIpAddress(secondaryIp)
                                 .vnfId(vduRecord.getVnfId())
                                 .build();
                           }
                        }
                     }
                  }
                  component = component.toBuilder()
                     .connectionPoints(connectionPoints)
                     .build();
               }
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
   /**
    * Returns the address of the first connection point flagged as management, scanning components
    * and points in order. The secondary address is preferred, with the fixed IP as fallback.
    * Returns null when no point is flagged or an exception occurs.
    */
   private String getMgtIPAddress(VIM vim, VduRecord vduRecord) {
       try {
           List <VnfcInstance> components = vduRecord.getVnfcInstances();
           if (components != null) {
               for (VnfcInstance component: components) {
                   List<VnfcConnectionPointRec> connectionPoints = component.getConnectionPoints();
                   if (connectionPoints != null) {
                      for (VnfcConnectionPointRec cp : connectionPoints) {
                          Boolean isMgt = cp.getManagementInterface();
                          // Comparing the Boolean to true unboxes it. A null flag throws
                          // NullPointerException, which the catch turns into a null result, even
                          // if a later point is flagged.
                          if (isMgt == true) {
                             //could be secondary too
                              if(cp.getSecondaryIpAddress() != null) {
                                 return cp.getSecondaryIpAddress();
                              }
                              else {
                                 return  cp.getIpAddress();
                              }
                          }
                      }
                  }
              }
          }
          return null;
      }
      catch(Exception e) {
          log4j.warn(" Unexpected Exception occurred in getMgtIPAddress method: " + e);
          e.printStackTrace();
          return null;
      }
   }

   /**
    * Discovery is run only once per vnf.
    */
   private void resyncForVM(VIM vim, VduRecord vduRecord) {
      // The first call, or a VDU from a VNF other than the last one, triggers discovery and
      // records the new VNF id.
      if (currentVnfId == null || !vduRecord.getVnfId().equals(currentVnfId)) {
         currentVnfId = vduRecord.getVnfId();
         OSClient os = VimUtil.getOsClient(vim);
         // Discovery covers the five OpenStack object types routers, networks, subnets, servers
         // and ports.
         EnumSet<OSObjectType> typeList = EnumSet.of(OSObjectType.ROUTER, OSObjectType.NETWORK,
               OSObjectType.SUBNET, OSObjectType.SERVER, OSObjectType.PORT);

         // Runs under the current job id with the VIM's default client, not a namespace client.
         OSUtil.discover(os, typeList, jobId);
      }
   }

   /**
    * Starts only VDUs recorded as STOPPED; the monitor waits for each server to become ACTIVE.
    */
   @Override
   public void start(VIM vim, VnfRecord vnf) throws Exception {
      runAction(vim, vnf, LifecycleEventType.START, Server.Status.ACTIVE);
   }

   /**
    * Stops every VDU's server whatever its recorded status; the monitor waits for SHUTOFF.
    */
   @Override
   public void stop(VIM vim, VnfRecord vnf) throws Exception {
      runAction(vim, vnf, LifecycleEventType.STOP, Server.Status.SHUTOFF);
   }

   /**
    * Resumes only VDUs recorded as SUSPENDED; runAction switches paused servers to UNPAUSE. The
    * monitor waits for ACTIVE.
    */
   @Override
   public void resume(VIM vim, VnfRecord vnf) throws Exception {
      runAction(vim, vnf, LifecycleEventType.RESUME, Server.Status.ACTIVE);
   }

   /**
    * Suspends every VDU's server; the monitor waits for SUSPENDED.
    */
   @Override
   public void suspend(VIM vim, VnfRecord vnf) throws Exception {
      runAction(vim, vnf, LifecycleEventType.SUSPEND, Server.Status.SUSPENDED);
   }


   /**
    * For each VDU, reads the live server state and sends a corrective action: UNPAUSE for PAUSED,
    * RESUME for SUSPENDED, START for STOPPED or SHUTOFF. ERROR servers are reported as not healed,
    * ACTIVE servers are reported as needing nothing, and other states are skipped silently. A
    * successful action logs a message and registers a monitor waiting for ACTIVE under the VNF's
    * HEAL monitor. A failed response produces no message.
    */
   @Override
   public void heal(VIM vim, VnfRecord vnf) throws Exception {
      String namespace = vnf.getNamespace();
      OSClient os = VimUtil.getOsClient(vim, namespace);
      List<? extends VduRecord> vduList = vnf.getVduRecords();
      boolean healNeeded = false;
      for (VduRecord vdu : vduList) {
         VduStatus vduStatus = null;
         Action action = null;
         int message = 0;
         String serverId = vdu.getVirtualMachineId();
         Server server = os.compute().servers().get(serverId);
         Status currentVmState = server.getStatus();
         switch (currentVmState) {
            case PAUSED:
               action = Action.UNPAUSE;
               message = INfvMessageDefs.SERVER_RESUMED;
               vduStatus = VduStatus.SUSPENDED;
               break;
            case SUSPENDED:
               action = Action.RESUME;
               message = INfvMessageDefs.SERVER_RESUMED;
               vduStatus = VduStatus.SUSPENDED;
               break;
            case STOPPED:
               //fall through
            case SHUTOFF:
               action = Action.START;
               message = INfvMessageDefs.SERVER_STARTED;
               vduStatus = VduStatus.STOPPED;
               break;
            case ERROR:
               // A server in ERROR only gets a job error naming the VDU and server; no action is
               // sent and the loop moves on.
               Jobs.error(jobId, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.SERVER_NOT_HEALED, new Object[] {vdu.getName(), serverId, Server.Status.ERROR});
               continue;
            case ACTIVE:
               Jobs.info(jobId, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.SERVER_NO_ACTION, new Object[] {vdu.getName(), serverId});
               continue;
            default:
               continue;
         }
         healNeeded = true;
         vdu.toBuilder().status(vduStatus);
         ActionResponse resp = os.compute().servers().action(serverId, action);
         if (resp.isSuccess()) {
            Jobs.info(jobId, INfvMessageDefs.MSG_CATEGORY, message, new Object[] {vdu.getName(), serverId});
            ILifecycleProcessManager pm = Factory.getInstance(ILifecycleProcessManager.class);
            // The monitor is looked up by VNF oid and the HEAL event, so each healed server's
            // listener joins the same process.
            ILifecycleProcessMonitor monitor = pm.get(vnf.getOid(), LifecycleEventType.HEAL);
            IJobStateMonitor job = OSMonitorBuilders.status()
               .vim(vim)
               .namespace(namespace)
               .vduId(vdu.getOid())
               .vnfId(vnf.getOid())
               .serverId(serverId)
               .status(Server.Status.ACTIVE)
               .build();
            monitor.addJobListener(job);
         }
      }
   }

   /**
    * Throws when hostId is not among the VIM's hosts. Otherwise it live-migrates, with block
    * migration, each VDU whose recorded host is set and differs from hostId. A success confirms,
    * logs, and registers a monitor waiting for ACTIVE under MIGRATE. A failure logs an error and
    * the loop goes on; after all VDUs are tried, a user exception carries the last fault.
    */
   @Override
   public void migrate(VIM vim, VnfRecord vnf, String hostId) throws Exception {
      IVimResourceManager resourceMgr = Factory.getInstance(IVimResourceManager.class,
         new Object[] {vim});
      List<String> hosts = resourceMgr.getHosts(vim);
      if (!hosts.contains(hostId)) {
         throw new OWUserException("bad host!");
      }
      String namespace = vnf.getNamespace();
      OSClient<?> os = VimUtil.getOsClient(vim, namespace);
      List<? extends VduRecord> vduList = vnf.getVduRecords();
      boolean hasFailure = false;
      String message = null;
      for (VduRecord vdu : vduList) {
         String currentHost = vdu.getHostname();
         // VDUs with no recorded host, or already on the target host, are left alone.
         if (currentHost != null && !currentHost.equals(hostId)) {
            String serverId = vdu.getVirtualMachineId();
            LiveMigrateOptions options = LiveMigrateOptions.create().host(hostId);
            // Block migration copies the instance disks, so it does not depend on shared storage
            // between hosts.
            options.blockMigration(true);
            ActionResponse resp = os.compute().servers().liveMigrate(serverId, options);
            if (resp.isSuccess()) {
               // confirmResize is called right after the live-migration request is accepted; its
               // response replaces the earlier one.
               resp = os.compute().servers().confirmResize(serverId);
               //TODO: emit pending status message
               Jobs.info(jobId, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.SERVER_MIGRATED, new Object[] {vdu.getName(), serverId, currentHost, hostId});
               ILifecycleProcessManager pm = Factory.getInstance(ILifecycleProcessManager.class);
               ILifecycleProcessMonitor monitor = pm.get(vnf.getOid(), LifecycleEventType.MIGRATE);
               IJobStateMonitor job = OSMonitorBuilders.status()
                  .vim(vim)
                  .namespace(namespace)
                  .vduId(vdu.getOid())
                  .vnfId(vnf.getOid())
                  .serverId(serverId)
                  .status(Server.Status.ACTIVE)
                  .build();
               monitor.addJobListener(job);

               vdu.toBuilder().status(VduStatus.MIGRATING).hostname(hostId);
            } else {
               hasFailure = true;
               message = resp.getFault();
               Jobs.error(jobId, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.SERVER_MIGRATE_FAILED, new Object[] {vdu.getName(), hostId, message});
            }
         }
      }
      // For example, with three VDUs of which two fail, both failures are logged as job errors and
      // the exception carries the second fault.
      if (hasFailure){
         throw new OWUserException(message);
      }
   }

   /**
    * Maps the event to a Nova action, a job message and a required VDU status. RESUME needs
    * SUSPENDED and START needs STOPPED; SUSPEND and STOP apply to every VDU, and any other event
    * does nothing. For each eligible VDU it reads the live server state, sends the action, and on
    * success logs a message and registers a monitor waiting for the given target status.
    */
   private void runAction(VIM vim, VnfRecord vnf, LifecycleEventType event, Status status) throws Exception{
      Action action = null;
      int message = 0;
      VduStatus requiredStatus = null;
      switch (event) {
         case RESUME:
            action = Action.RESUME;
            message = INfvMessageDefs.SERVER_RESUMED;
            requiredStatus = VduStatus.SUSPENDED;
            break;
         case SUSPEND:
            action = Action.SUSPEND;
            message = INfvMessageDefs.SERVER_SUSPENDED;
            break;
         case START:
            action = Action.START;
            message = INfvMessageDefs.SERVER_STARTED;
            requiredStatus = VduStatus.STOPPED;
            break;
         case STOP:
            action = Action.STOP;
            message = INfvMessageDefs.SERVER_STOPPED;
            break;
         default:
            action = null;
      }
      if (action != null) {
         String namespace = vnf.getNamespace();
         // This client lookup takes the job id as well as the namespace.
         OSClient os = VimUtil.getOsClient(vim, namespace, jobId);
         List<? extends VduRecord> vduList = vnf.getVduRecords();
         for (VduRecord vdu : vduList) {
            VduStatus currentStatus = vdu.getStatus();
            // A null required status lets every VDU through; otherwise only VDUs whose recorded
            // status equals it are acted on.
            if (requiredStatus == null || (requiredStatus != null && requiredStatus.equals(currentStatus))) {
               String serverId = vdu.getVirtualMachineId();
               Server server = os.compute().servers().get(serverId);
               Status current = server.getStatus();
               Action serverAction = action;
               // Nova resumes only suspended servers, so a paused server gets UNPAUSE instead when
               // a resume is asked for.
               if (Status.PAUSED.equals(current) && action.equals(Action.RESUME)) {
                  serverAction = Action.UNPAUSE;
               }
               ActionResponse resp = os.compute().servers().action(serverId, serverAction);
               if (resp.isSuccess()) {
                  Jobs.info(jobId, INfvMessageDefs.MSG_CATEGORY, message, new Object[] {vdu.getName(), serverId});
                  ILifecycleProcessManager pm = Factory.getInstance(ILifecycleProcessManager.class);
                  // The monitor is looked up by VNF oid and the triggering event, so all servers
                  // acted on in one call report to the same process.
                  ILifecycleProcessMonitor monitor = pm.get(vnf.getOid(), event);
                  IJobStateMonitor job = OSMonitorBuilders.status()
                     .vim(vim)
                     .namespace(namespace)
                     .vduId(vdu.getOid())
                     .vnfId(vnf.getOid())
                     .serverId(serverId)
                     .status(status)
                     .build();
                  monitor.addJobListener(job);
               }
            }
         }
      }

   }
}
