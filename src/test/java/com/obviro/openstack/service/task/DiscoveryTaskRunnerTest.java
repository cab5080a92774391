package com.obviro.openstack.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.openstack.TestCloud;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.ITaskMgr57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Flavor;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.network.AttachInterfaceType;
import org.openstack4j.model.network.IPVersionType;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.Router;
import org.openstack4j.model.network.Subnet;

/**
 * Discovery runs once in setup, and the tests then only inspect the stored inventory.
 */
public class DiscoveryTaskRunnerTest {
	static Network network;
	static Subnet subnet;
	static Router router;
	static Port port;
	static Server server;
	static Network ignored;

	@BeforeClass
	public static void cloud() throws Exception {
		// This must be set before discovery runs. The entry has a space after the comma, and
		// "ignored-project" is still matched, so the entries are trimmed.
		System.setProperty("com.obviro.openstack.project.ignore", "lab, ignored-project");
		TestCloud.start();
		String image = TestCloud.image("cirros").getId();
		TestCloud.tenant("project-b");
		OSClient.OSClientV2 os = TestCloud.client("project-b");
		network = os.networking().network().create(Builders.network().name("net-b").adminStateUp(true).build());
		subnet = os.networking().subnet().create(Builders.subnet().name("subnet-b").networkId(network.getId())
				.cidr("10.1.0.0/24").ipVersion(IPVersionType.V4).build());
		router = os.networking().router().create(Builders.router().name("router-b").adminStateUp(true).build());
		os.networking().router().attachInterface(router.getId(), AttachInterfaceType.SUBNET, subnet.getId());
		port = os.networking().port().create(Builders.port().name("port-b").networkId(network.getId()).build());
		Flavor flavor = os.compute().flavors().list().get(0);
		server = os.compute().servers().boot(Builders.server().name("server-b").flavor(flavor.getId())
				.image(image).networks(Collections.singletonList(network.getId())).build());

		TestCloud.tenant("ignored-project");
		ignored = TestCloud.client("ignored-project").networking().network()
				.create(Builders.network().name("net-ignored").adminStateUp(true).build());

		ITask57 task = Factory.getInstance(ITaskMgr57.class).createTask("OPENSTACK", "discovery", TestCloud.vim.getOid());
		// A result of 0 means the discovery task succeeded. Every test depends on this one run.
		assertEquals(0, new DiscoveryTaskRunner().execute(task, "job-discovery", null));
	}

	private static int count(String definition, String attribute, String value) throws Exception {
		IAdaptiveServiceMgr57 services = Factory.getInstance(IAdaptiveServiceMgr57.class);
		return services.indexQuery(ServiceDefinitionMgr.getDefinitionOID(definition), attribute, value).size();
	}

	@Test
	public void projectResourcesBecomeServicesOnceEach() throws Exception {
		assertEquals(1, count("OpenStackTenant", "Tenant-Name", "project-b"));
		assertEquals(1, count("OpenStackNetwork", "Network-Id", network.getId()));
		assertEquals(1, count("OpenStackSubnet", "Subnet-Id", subnet.getId()));
		assertEquals(1, count("OpenStackRouter", "Router-Id", router.getId()));
		assertEquals(1, count("OpenStackPort", "Port-Id", port.getId()));
		assertEquals(1, count("OpenStackServer", "Server-Id", server.getId()));
		assertEquals(1, count("OpenStackServer", "Project", "project-b"));
		// This count of 3 depends on exactly what cloud() creates on net-b.
		assertEquals(3, count("OpenStackPort", "Network-Id", network.getId()));
		assertEquals(1, count("OpenStackSecurityGroup", "Project", "project-b"));
		assertEquals(1, count("OpenStackHypervisor", "Hypervisor-Hostname", "compute-1"));
		assertEquals(1, count("OpenStackQuotaSet", "Tenant-Name", "project-b"));
	}

	@Test
	public void subnetRecordsItsRouterInterface() throws Exception {
		IAdaptiveServiceMgr57 services = Factory.getInstance(IAdaptiveServiceMgr57.class);
		// A null definition and attribute find the service by the value alone.
		String oid = services.indexQuery(null, null, subnet.getId()).get(0);
		assertEquals(router.getId(), services.getService(oid).getAttribute("Router-Id").getValue());
		assertTrue((Boolean) services.getService(oid).getAttribute("Attach-Subnet").getValue());
	}

	@Test
	public void ignoredProjectIsSkipped() throws Exception {
		// Nothing from the ignored project is stored, not even its network.
		assertEquals(0, count("OpenStackTenant", "Tenant-Name", "ignored-project"));
		assertEquals(0, count("OpenStackNetwork", "Network-Id", ignored.getId()));
	}

	@Test
	public void tenantUsageOfPartOfAnHourIsDiscovered() throws Exception {
		Object cpu = null;
		for (SimpleDiscoveredService found : Factory.getInstance(IOSEntityProvider.class, OSObjectType.TENANT_USAGE, TestCloud.client("admin")).discover()) {
			cpu = "project-b".equals(found.getDataMap().get("Tenant-Name")) ? found.getDataMap().get("Total-CPU") : cpu;
		}
		assertEquals(0, cpu);
	}
}
