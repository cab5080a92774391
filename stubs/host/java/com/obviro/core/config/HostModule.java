// Stand-in for the host platform: binds the host's own services and records its own task definitions.
package com.obviro.core.config;

import com.obviro.common.binder.IModule;
import com.obviro.common.binder.Key;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.nfv.descriptor.manager.VnfdManager;
import com.obviro.nfv.domain.model.DescriptorCache;
import com.obviro.nfv.domain.model.IDescriptorCache;
import com.obviro.nfv.domain.model.record.IVduRepository;
import com.obviro.nfv.domain.model.record.VduRepository;
import com.obviro.nfv.image.interfaces.ISoftwareImageManager;
import com.obviro.nfv.image.interfaces.SoftwareImageManager;
import com.obviro.nfv.lifecycle.notification.interfaces.ILifecycleProcessManager;
import com.obviro.nfv.lifecycle.notification.interfaces.LifecycleProcessManager;
import com.obviro.nfv.record.interfaces.IVimInstanceManager;
import com.obviro.nfv.record.interfaces.VimInstanceManager;
import com.obviro.redcell.rci.discovery.equipment.IDiscoveryProcessor;
import com.obviro.redcell.rci.inventory.base.IDSIManager;
import com.obviro.redcell.rci.inventory.base.IDSObjectMgr57;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.redcell.rci.inventory.equipment.EquipmentMgr;
import com.obviro.redcell.rci.inventory.equipment.IEquipmentMgr57;
import com.obviro.redcell.rci.task.ITaskMgr57;
import com.obviro.redcell.rci.task.TaskDefinition;
import com.obviro.redcell.rci.task.TaskMgr;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.api.IServiceTargetDeleteHandler;
import com.obviro.redcell.service.adaptive.inventory.ServiceInventory;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.redcell.service.discovery.api.ISimpleDiscoveryBroker;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HostModule implements IModule {
    /** The component's settings, applied as system properties unless already set. */
    public static final String SETTINGS_FILE = "/com/obviro/openstack/openstack.properties";

    @Override
    public void load(Map<Key, Object> bindings) {
        try (InputStream in = HostModule.class.getResourceAsStream(SETTINGS_FILE)) {
            Properties settings = new Properties();
            settings.load(in);
            for (String name : settings.stringPropertyNames()) {
                System.getProperties().putIfAbsent(name, settings.getProperty(name));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
            Logger.getLogger("com.obviro.core.job").setLevel(Level.INFO);
        }
        Inventory inventory = new Inventory();
        ServiceInventory services = new ServiceInventory();
        EquipmentMgr equipment = new EquipmentMgr();
        bindings.put(Key.get(IDSObjectMgr57.class), inventory);
        bindings.put(Key.get(IDSIManager.class), inventory);
        bindings.put(Key.get(IAdaptiveServiceMgr57.class), services);
        bindings.put(Key.get(ISimpleDiscoveryBroker.class), services);
        bindings.put(Key.get(IServiceMgr57.class), services);
        bindings.put(Key.get(IServiceTargetDeleteHandler.class), services);
        bindings.put(Key.get(IEquipmentMgr57.class), equipment);
        bindings.put(Key.get(IDiscoveryProcessor.class), equipment);
        bindings.put(Key.get(IOWBOMClient.class), new IOWBOMClient() { });
        bindings.put(Key.get(ITaskMgr57.class), new TaskMgr());
        bindings.put(Key.get(IVimInstanceManager.class), new VimInstanceManager());
        bindings.put(Key.get(ISoftwareImageManager.class), new SoftwareImageManager());
        bindings.put(Key.get(IDescriptorCache.class), new DescriptorCache());
        bindings.put(Key.get(IVduRepository.class), new VduRepository());
        bindings.put(Key.get(ILifecycleProcessManager.class), new LifecycleProcessManager());
        bindings.put(Key.get(VnfdManager.class), VnfdManager.class);
        Inventory.save(new TaskDefinition(EquipmentMgr.DISCOVERY_TASK_OID, "Device Discovery", EquipmentMgr.DiscoveryTask.class.getName()));
        Inventory.save(new TaskDefinition(EquipmentMgr.CREATE_RESOURCE_TASK_OID, "Create Managed Resource", EquipmentMgr.CreateResourceTask.class.getName()));
    }
}
