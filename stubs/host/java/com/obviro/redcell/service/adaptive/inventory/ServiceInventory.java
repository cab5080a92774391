// Stand-in for the host platform: the adaptive services in the inventory - queries, discovery, deploy and undeploy.
package com.obviro.redcell.service.adaptive.inventory;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.redcell.rci.task.Task;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.api.IServiceTargetDeleteHandler;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.redcell.service.discovery.api.ISimpleDiscoveryBroker;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.obviro.redcell.service.studio.domain.ServiceDefinitionProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceInventory implements IAdaptiveServiceMgr57, ISimpleDiscoveryBroker, IServiceMgr57, IServiceTargetDeleteHandler {
    private static final String SERVICE_PREFIX = "com.obviro.redcell.service.";

    public static List<AdaptiveServiceInvObject> services() {
        List<AdaptiveServiceInvObject> services = new ArrayList<>();
        for (InvObject object : Inventory.all()) {
            if (object instanceof AdaptiveServiceInvObject) {
                services.add((AdaptiveServiceInvObject) object);
            }
        }
        return services;
    }

    @Override
    public IAdaptiveService57 getService(String oid) {
        return (IAdaptiveService57) Inventory.get(oid);
    }

    @Override
    public List<IAdaptiveService57> getServices(List<String> oids) {
        List<IAdaptiveService57> services = new ArrayList<>();
        for (String oid : oids) {
            services.add(getService(oid));
        }
        return services;
    }

    /** Services of the definition (any, if null) whose attribute (the key attribute, if null) has the value. */
    @Override
    public List<String> indexQuery(String definitionOid, String attributeName, Object value) {
        List<String> oids = new ArrayList<>();
        for (AdaptiveServiceInvObject service : services()) {
            Object found = attributeName == null ? service.getKey() : service.readProperty(attributeName);
            if ((definitionOid == null || definitionOid.equals(service.getDefinitionOid())) && value != null && value.equals(found)) {
                oids.add(service.getOID());
            }
        }
        return oids;
    }

    /** Stores the discovered services and drops the provisioned ones of that type and target not discovered. */
    @Override
    public void processServices(String entityType, String targetOid, List<SimpleDiscoveredService> discovered, String jobId) {
        List<AdaptiveServiceInvObject> kept = store(entityType, targetOid, discovered);
        String definitionOid = ServiceDefinitionMgr.getDefinitionByEntityType(entityType).getOid();
        for (AdaptiveServiceInvObject service : services()) {
            if (service.getDefinitionOid().equals(definitionOid) && targetOid.equals(service.getTargetOID())
                    && service.isProvisioned() && !kept.contains(service)) {
                Inventory.remove(service.getOID());
            }
        }
    }

    @Override
    public void createServices(String entityType, String targetOid, List<SimpleDiscoveredService> discovered, String jobId) {
        store(entityType, targetOid, discovered);
    }

    /** Each data map updates the service of that definition, target and key, or makes a new one. */
    private List<AdaptiveServiceInvObject> store(String entityType, String targetOid, List<SimpleDiscoveredService> discovered) {
        ServiceDefinitionProxy definition = ServiceDefinitionMgr.getDefinitionByEntityType(entityType);
        List<AdaptiveServiceInvObject> stored = new ArrayList<>();
        for (SimpleDiscoveredService found : discovered == null ? Collections.<SimpleDiscoveredService>emptyList() : discovered) {
            Object key = found.getDataMap().get(definition.getKeyAttribute());
            AdaptiveServiceInvObject service = null;
            for (AdaptiveServiceInvObject existing : services()) {
                if (existing.getDefinitionOid().equals(definition.getOid()) && targetOid.equals(existing.getTargetOID())
                        && key != null && key.equals(existing.getKey())) {
                    service = existing;
                }
            }
            if (service == null) {
                service = new AdaptiveServiceInvObject(definition.getOid(), targetOid);
            }
            for (Map.Entry<String, Object> entry : found.getDataMap().entrySet()) {
                String name = entry.getKey().startsWith(SERVICE_PREFIX) ? entry.getKey() : definition.getId() + ".create_" + entry.getKey();
                service.storeProperty(name, entry.getValue());
            }
            service.storeProperty(AdaptiveServiceInvObject.STATE, AdaptiveServiceInvObject.PROVISIONED);
            stored.add(Inventory.save(service));
        }
        return stored;
    }

    /** Runs the definition's provisioning task on the service: create, or update once provisioned. */
    @Override
    public void deployService(String serviceOid, String jobId) throws Exception {
        AdaptiveServiceInvObject service = (AdaptiveServiceInvObject) getService(serviceOid);
        String mutator = service.getDefinition().getMutatorClassName();
        if (mutator != null && !((MutatorAdapter) Class.forName(mutator).newInstance()).preDeploy(service, jobId)) {
            return;
        }
        OWBCDTAttribute self = service.getAttribute("Service");
        if (self != null) {
            self.setValue(serviceOid);
        }
        if (runTask(service, "create", jobId) == 0) {
            service.storeProperty(AdaptiveServiceInvObject.STATE, AdaptiveServiceInvObject.PROVISIONED);
            Inventory.save(service);
        }
    }

    /** Runs the definition's provisioning task with the delete operation, then drops the service. */
    @Override
    public boolean deleteService(String serviceOid, String jobId) throws Exception {
        AdaptiveServiceInvObject service = (AdaptiveServiceInvObject) getService(serviceOid);
        if (runTask(service, "delete", jobId) != 0) {
            return false;
        }
        Inventory.remove(serviceOid);
        return true;
    }

    @Override
    public void cleanService(String serviceOid, String jobId) {
        Inventory.remove(serviceOid);
    }

    @Override
    public void cleanServices(String targetOid) {
        for (AdaptiveServiceInvObject service : services()) {
            if (targetOid.equals(service.getTargetOID())) {
                Inventory.remove(service.getOID());
            }
        }
    }

    /** The task's user data holds the service's attributes as "<definition>.<operation>_<key>"; results are copied back. */
    private int runTask(AdaptiveServiceInvObject service, String operation, String jobId) throws Exception {
        String prefix = service.getDefinition().getId() + ".create_";
        String runner = service.getDefinition().getRunnerClassName();
        if (runner == null) {
            return 0;
        }
        InvObject userData = new InvObject("RC-TaskUserData");
        for (OWBCDTAttribute attribute : service.getAttributes()) {
            String name = attribute.getName();
            userData.storeProperty(name.startsWith(prefix) ? name.replace(".create_", "." + operation + "_") : name, attribute.getValue());
        }
        int status = ((RunnableTaskAdapter) Class.forName(runner).newInstance()).execute(new Task(null, service.getTargetOID(), userData), jobId, null);
        if (status == 0) {
            for (String name : userData.getAttributeNames()) {
                OWBCDTAttribute attribute = service.getAttribute(name.replace("." + operation + "_", ".create_"));
                if (attribute != null) {
                    attribute.setValue(userData.readProperty(name));
                }
            }
        }
        return status;
    }
}
