/*
 * Boots the plug-in once as on an application server, then checks which implementation class each
 * interface resolves to through the same Factory lookups the program uses. There are three kinds
 * of lookup: by interface and object type, by interface with extra arguments, and by interface and
 * name. The name "openstack" is the cloud type under which every NFV manager and the lifecycle
 * provider are bound. Each assertion compares exact classes, so binding a subclass or a wrapper in
 * their place would fail it.
 */
package com.obviro.openstack.config;

import static org.junit.Assert.assertEquals;

import com.obviro.broadscope.pmi.monitor.IMonitorWorkerConfig;
import com.obviro.common.binder.Factory;
import com.obviro.core.config.IBootstrapListener;
import com.obviro.nfv.lifecycle.interfaces.ILifecyclePluginProvider;
import com.obviro.nfv.vim.interfaces.IVimCapacityManager;
import com.obviro.nfv.vim.interfaces.IVimImageManager;
import com.obviro.nfv.vim.interfaces.IVimNetworkManager;
import com.obviro.nfv.vim.interfaces.IVimResourceManager;
import com.obviro.nfv.vim.interfaces.IVimVnfManager;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.heat.interfaces.IHeatStackRunner;
import com.obviro.openstack.heat.interfaces.IHeatTemplateUtility;
import com.obviro.openstack.heat.template.HeatStackRunner;
import com.obviro.openstack.heat.template.HeatTemplateUtility;
import com.obviro.openstack.monitor.server.OSServerWorkerConfig;
import com.obviro.openstack.nfv.VimCapacityManager;
import com.obviro.openstack.nfv.VimImageManager;
import com.obviro.openstack.nfv.VimNetworkManager;
import com.obviro.openstack.nfv.VimResourceManager;
import com.obviro.openstack.nfv.VimVnfManager;
import com.obviro.openstack.nfv.lifecycle.plugin.heat.HeatLifecycleBroker;
import com.obviro.openstack.service.interfaces.IOSDataProvider;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.service.provider.FlavorProvider;
import com.obviro.openstack.service.provider.ServerProvider;
import com.obviro.openstack.service.provider.TenantUsageProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.OSClient;

public class BootstrapListenerTest {

	@BeforeClass
	public static void boot() {
		new BootstrapListener().bootstrapPerformed(IBootstrapListener.BootstrapType.AppServer);
	}

	@Test
	public void providersAreBoundPerObjectType() {
		// The server provider is found by the literal key "OpenStackServer" with the extra
		// arguments null and "job". The other two providers are found by OSObjectType constants
		// with a single null argument.
		assertEquals(ServerProvider.class, Factory.getInstance(IOSEntityProvider.class, "OpenStackServer", null, "job").getClass());
		assertEquals(TenantUsageProvider.class, Factory.getInstance(IOSEntityProvider.class, OSObjectType.TENANT_USAGE, null).getClass());
		assertEquals(FlavorProvider.class, Factory.getInstance(IOSDataProvider.class, OSObjectType.FLAVOR, null).getClass());
	}

	@Test
	public void heatUtilitiesAndMonitorConfigAreBound() {
		assertEquals(HeatTemplateUtility.class, Factory.getInstance(IHeatTemplateUtility.class).getClass());
		// A null client is enough here because only the class of the bound runner is checked.
		assertEquals(HeatStackRunner.class, Factory.getInstance(IHeatStackRunner.class, (OSClient) null).getClass());
		// ServerMonitorTest uses the same name, "OPENSTACK:OSServerMonitor", to build its worker
		// configuration.
		assertEquals(OSServerWorkerConfig.class,
				Factory.getNamedInstance(IMonitorWorkerConfig.class, "OPENSTACK:OSServerMonitor").getClass());
	}

	@Test
	public void nfvManagersAreBoundForTheOpenStackCloudType() {
		// These six lookups by the cloud-type name fail with a different class if the
		// application-server boot binds anything else under "openstack".
		assertEquals(VimCapacityManager.class, Factory.getNamedInstance(IVimCapacityManager.class, "openstack").getClass());
		assertEquals(VimVnfManager.class, Factory.getNamedInstance(IVimVnfManager.class, "openstack").getClass());
		assertEquals(VimResourceManager.class, Factory.getNamedInstance(IVimResourceManager.class, "openstack").getClass());
		assertEquals(VimImageManager.class, Factory.getNamedInstance(IVimImageManager.class, "openstack").getClass());
		assertEquals(VimNetworkManager.class, Factory.getNamedInstance(IVimNetworkManager.class, "openstack").getClass());
		assertEquals(HeatLifecycleBroker.class, Factory.getNamedInstance(ILifecyclePluginProvider.class, "openstack").getClass());
	}
}
