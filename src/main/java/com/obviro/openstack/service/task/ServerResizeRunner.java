/*
 * Resizes an OpenStack server service to a different flavor, given either an explicit flavor id or
 * a relative step in CPU, RAM or root disk. execute looks up the target adaptive service and
 * leaves services that are not servers untouched. It resolves the new flavor either by id or
 * through getDesiredFlavor, which sorts the controller's flavors by one field with sortFlavorList
 * and then steps through them with findDesiredFlavor. The chosen flavor is written into the
 * service's Flavor-Id and Flavor attributes, and the service is saved and then redeployed.
 * validate rejects task data that carries neither an id nor a nonzero step.
 */
package com.obviro.openstack.service.task;

import RedCell.RCJobUtil;

import com.obviro.common.binder.Factory;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.buscomp.datatransport.OWBCDTObjectValidationError;
import com.obviro.core.buscomp.interfaces.IOWBCDTValidationError;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.inventory.base.InvException;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.model.compute.Flavor;
import org.openstack4j.model.compute.Server;

public class ServerResizeRunner extends RunnableTaskAdapter implements IOpenStackDefs {

    private static final long serialVersionUID = 3810976069570461756L;
    private static Logger log4j = Logger.getLogger(ServerResizeRunner.class);

    /**
     * Selects which flavor property the sort and the step search compare.
     */
    enum FlavorField {
        CPU, RAM, ROOT_DISK
    }


    @Override
    public int execute(ITask57 task, String jobID, IOWBOMClient busEnv) throws Exception {
        // Declared outside the try so the ClientResponseException handler can name the server; it
        // is still null if the failure happens before the attributes are read.
        String serverName = null;
        try {
            IInvObject70 userData = (IInvObject70) task.getUserData();
            Map<String, Object> dataMap = TaskDataHelper.getSimpleDataMap(userData);
            String desiredFlavor = (String) dataMap.get("Flavor-Id");

            String oid = task.getTargetOID();
            IAdaptiveServiceMgr57 asServiceMgr =
                    Factory.getInstance(IAdaptiveServiceMgr57.class);
            IAdaptiveService57 vmService = asServiceMgr.getService(oid);
            String definitionOID = vmService.getDefinitionOid();
            ServiceDefinitionProxy proxy = ServiceDefinitionMgr.getDefinitionProxy(definitionOID);
            // Returns 0, not an error, when the definition is missing or is not the server
            // definition, so such tasks succeed without doing anything.
            if (proxy == null || !proxy.getId().equals(SERVER_DEFINITION_NAME)) {
                return 0;
            }

            String osTarget = vmService.getTargetOID();
            String tenantName = (String) vmService.getAttribute("Project").getValue();
            String serverId = (String) vmService.getAttribute("Server-Id").getValue();
            String currentFlavorId = (String) vmService.getAttribute("Flavor-Id").getValue();
            serverName = (String) vmService.getAttribute("Instance-Name").getValue();

            // The client is opened before the same-flavor check, so a connection failure returns 6
            // even when no change would be needed.
            OSClient os = OSUtil.getOSClient(jobID, osTarget, tenantName);
            if (os == null) {
                return 6;
            }
            // An explicit Flavor-Id equal to the current one is a successful no-op. When Flavor-Id
            // is absent this test is false and the step-based search decides.
            if (currentFlavorId.equals(desiredFlavor)) {
                return 0;
            }

            Flavor newFlavor = null;
            List<? extends Flavor> flavors = os.compute().flavors().list();
            // An explicit id must match a flavor on the controller exactly; the resize fields are
            // ignored in this branch.
            if (desiredFlavor != null) {
                boolean isFound = false;
                for (Flavor flavor : flavors) {
                    if (flavor.getId().equals(desiredFlavor)) {
                        newFlavor = flavor;
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    log4j.warn("No flavor found for id " + desiredFlavor);
                    RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_FLAVOR_NOT_FOUND,
                            desiredFlavor);
                    return 6;
                }
            } else {
                log4j.info("Determining desired flavor from data...");
                newFlavor = getDesiredFlavor(flavors, currentFlavorId, dataMap);
            }

            // Only the step-based branch can reach here with null, when no flavor lies the
            // requested number of steps away.
            if (newFlavor == null) {
                log4j.warn("No new flavor found for server resize...");
                RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_NO_FLAVOR_FOUND);
                return 6;
            }

            // The pipe-joined server name, flavor name and flavor id are the message parameters;
            // details is a multi-line summary of the new flavor's sizes.
            String params = serverName + "|" + newFlavor.getName() + "|" + newFlavor.getId();
            String details = "Name     : " + newFlavor.getName() + "\n" +
                    "Id       : " + newFlavor.getId() + "\n" +
                    "CPU      : " + newFlavor.getVcpus() + "\n" +
                    "RAM      : " + newFlavor.getRam() + "\n" +
                    "Root Disk: " + newFlavor.getDisk() + "\n" +
                    "Swap Disk: " + newFlavor.getSwap() + "\n" +
                    "Ephemeral: " + newFlavor.getEphemeral();

            RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 2, MSG_RESIZE_FLAVOR_INFO, params, details);

            // The server is fetched only to confirm it exists and to log it; no resize call is
            // made on it here.
            Server server = os.compute().servers().get(serverId);
            if (server == null) {
                RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_SERVER_NOT_FOUND,
                        serverName);
                return 6;
            }

            log4j.info("Resizing server:\n" + server.toString());
            log4j.info("New Flavor     :\n" + newFlavor.toString());
            // The new flavor is applied by changing the service's attributes, saving the inventory
            // object and redeploying the service, in that order, so the redeploy runs after the
            // new values are saved.
            vmService.getAttribute("Flavor-Id").setValue(newFlavor.getId());
            vmService.getAttribute("Flavor").setValue(newFlavor.getName());

            IDSObjectMgr57 objMgr = Factory.getInstance(IDSObjectMgr57.class);
            objMgr.saveInvObject((IInvObject54) vmService, jobID);

            IServiceMgr57 serviceMgr = Factory.getInstance(IServiceMgr57.class);
            serviceMgr.deployService(vmService.getServiceOID(), jobID);

            return 0;
        } catch (ClientResponseException e) {
            String message = e.getMessage();
            log4j.warn("Operation Failed: ", e);
            RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_SERVER_NOT_FOUND, serverName,
                    message);
        } catch (InvException e) {
            log4j.warn("Failed to update OpenstackServer service...", e);
        } catch (Throwable e) {
            log4j.warn("Failed to instantiate openstack client...", e);
        }
        return 6;
    }

    /**
     * Only one field is used, with CPU taking priority over RAM and RAM over root disk. For
     * example, with VCPU-Resize 1 and RAM-Resize 2, only the CPU step is applied. Each value must
     * be stored as an Integer, and a missing value counts as 0. When all three are 0 the result is
     * null.
     */
    private Flavor getDesiredFlavor(List<? extends Flavor> flavors, String currentId, Map<String, Object> dataMap) {
        Flavor desiredFlavor = null;
        int cpuResize = dataMap.get("VCPU-Resize") != null ? (Integer) dataMap.get("VCPU-Resize") : 0;
        int ramResize = dataMap.get("RAM-Resize") != null ? (Integer) dataMap.get("RAM-Resize") : 0;
        int diskResize = dataMap.get("Root-Disk-Resize") != null ? (Integer) dataMap.get("Root-Disk-Resize") : 0;

        Flavor currentFlavor = null;
        // The current flavor is located by id in the unsorted list so that findDesiredFlavor can
        // find its position in the sorted one.
        for (Flavor flavor : flavors) {
            if (flavor.getId().equals(currentId)) {
                currentFlavor = flavor;
                break;
            }
        }

        if (cpuResize != 0) {
            List<? extends Flavor> sortedList = sortFlavorList(flavors, FlavorField.CPU);
            desiredFlavor = findDesiredFlavor(sortedList, currentFlavor, FlavorField.CPU, cpuResize);
        } else if (ramResize != 0) {
            List<? extends Flavor> sortedList = sortFlavorList(flavors, FlavorField.RAM);
            desiredFlavor = findDesiredFlavor(sortedList, currentFlavor, FlavorField.RAM, ramResize);
        } else if (diskResize != 0) {
            List<? extends Flavor> sortedList = sortFlavorList(flavors, FlavorField.ROOT_DISK);
            desiredFlavor = findDesiredFlavor(sortedList, currentFlavor, FlavorField.ROOT_DISK, diskResize);
        }
        return desiredFlavor;
    }

    /**
     * Insertion sort in ascending order of the chosen field: each flavor goes before the first
     * element whose value is greater or equal, or at the end if there is none. Ties end up in
     * reverse input order. For CPU counts 2, 1, 4, 2 the list grows as [2], [1,2], [1,2,4] and
     * then [1,2',2,4], with the second 2 placed ahead of the first.
     */
    private List<Flavor> sortFlavorList(List<? extends Flavor> flavors, FlavorField field) {
        List<Flavor> sortedList = Lists.newArrayList();

        for (Flavor flavor : flavors) {
            if (sortedList.isEmpty()) {
                sortedList.add(flavor);
            } else {
                boolean added = false;
                for (int i = 0; i < sortedList.size(); i++) {
                    Flavor test = sortedList.get(i);
                    switch (field) {
                        case CPU:
                            if (test.getVcpus() >= flavor.getVcpus()) {
                                sortedList.add(i, flavor);
                                added = true;
                            }
                            break;
                        case RAM:
                            if (test.getRam() >= flavor.getRam()) {
                                sortedList.add(i, flavor);
                                added = true;
                            }
                            break;
                        case ROOT_DISK:
                            if (test.getDisk() >= flavor.getDisk()) {
                                sortedList.add(i, flavor);
                                added = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (added) {
                        break;
                    }
                }
                if (!added) {
                    sortedList.add(flavor);
                }
            }
        }
        return sortedList;
    }

    /**
     * Offset counts positions in the sorted list, not units of the field; a positive offset moves
     * toward larger flavors and a negative one toward smaller.
     */
    private Flavor findDesiredFlavor(List<? extends Flavor> flavors, Flavor currentFlavor, FlavorField field,
            int offset) {
        Flavor flavor = null;
        int ourIndex = 0;
        // If the current flavor is not in the list, ourIndex stays 0 and the step is counted from
        // the smallest flavor.
        for (int i = 0; i < flavors.size(); i++) {
            Flavor aFlavor = flavors.get(i);
            if (aFlavor.getId().equals(currentFlavor.getId())) {
                ourIndex = i;
                break;
            }
        }

        int newIndex = ourIndex + offset;
        boolean isUpgrade = offset > 0;
        boolean isChange = false;
        // Keeps stepping in the same direction past flavors whose field equals the current one, so
        // a returned flavor always differs in that field. Example with sorted CPU counts
        // [1,2,2,4], current at index 1 and offset 1: index 2 also has 2 CPUs, so the flavor at
        // index 3 with 4 CPUs is returned. Leaving either end of the list returns null.
        while (!isChange) {
            if (newIndex < 0 || newIndex > flavors.size() - 1) {
                return null;
            }

            flavor = flavors.get(newIndex);
            switch (field) {
                case CPU:
                    isChange = flavor.getVcpus() != currentFlavor.getVcpus();
                    break;
                case RAM:
                    isChange = flavor.getRam() != currentFlavor.getRam();
                    break;
                case ROOT_DISK:
                    isChange = flavor.getDisk() != currentFlavor.getDisk();
                    break;
                default:
                    break;
            }
            // The index advances after the check, so the returned flavor is the one read in the
            // last pass, not the one at the updated index.
            newIndex = isUpgrade ? newIndex + 1 : newIndex - 1;
        }
        return flavor;
    }


    @Override
    public IOWBCDTValidationError validate(ITask57 task) throws Exception {
        IInvObject70 userData = (IInvObject70) task.getUserData();
        OWBCDTObjectValidationError error = (OWBCDTObjectValidationError) userData.validate();

        Map<String, Object> dataMap = TaskDataHelper.getSimpleDataMap(userData);
        String desiredFlavor = (String) dataMap.get("Flavor-Id");

        int cpuResize = dataMap.get("VCPU-Resize") != null ? (Integer) dataMap.get("VCPU-Resize") : 0;
        int ramResize = dataMap.get("RAM-Resize") != null ? (Integer) dataMap.get("RAM-Resize") : 0;
        int diskResize = dataMap.get("Root-Disk-Resize") != null ? (Integer) dataMap.get("Root-Disk-Resize") : 0;

        // a flavor id or at least one resize value is required
        if (desiredFlavor == null && cpuResize == 0 && ramResize == 0 && diskResize == 0) {
            error.addValidationError(MSG_CATEGORY, MSG_NO_RESIZE_INFO, 5, null);
        }
        return error;
    }
}
