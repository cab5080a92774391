package com.obviro.openstack.service.task;

import static com.obviro.openstack.TestCloud.run;
import static com.obviro.openstack.TestCloud.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import RedCell.Config.EquipmentManager;

import com.obviro.common.binder.Factory;
import com.obviro.common.utility.BOMUtil;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.domain.model.record.IVduRepository;
import com.obviro.nfv.image.interfaces.ISoftwareImageManager;
import com.obviro.nfv.image.interfaces.SoftwareImageManager;
import com.obviro.nfv.record.inventory.VduRecordBean;
import com.obviro.openstack.nfv.task.VMCpuScaleUp;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.ITaskMgr57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.rest.nfv.api.image.builders.VimImageBuilder;
import com.obviro.rest.nfv.api.record.VduStatus;
import com.obviro.runtime.OWSet;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Action;
import org.openstack4j.model.network.AttachInterfaceType;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.Router;

public class ServerTasksTest {
	static String vim;
	static String image;
	static Network network;
	static Router router;

	@BeforeClass
	public static void cloud() throws Exception {
		vim = TestCloud.start().getOid();
		image = TestCloud.image("cirros").getId();
		((SoftwareImageManager) Factory.getInstance(ISoftwareImageManager.class)).add(new VimImageBuilder().imageId(image)
				.name("cirros").discoveryProfile("profile-linux").bootWaitTime(1).build());
		String publicNet = TestCloud.client("admin").networking().network().list().get(0).getId();
		TestCloud.tenant("project-t");
		network = TestCloud.network("project-t", "net-t", "10.6.0.0/24");
		router = os().networking().router().create(Builders.router().name("router-t").externalGateway(publicNet).build());
		os().networking().router().attachInterface(router.getId(), AttachInterfaceType.SUBNET, network.getSubnets().get(0));
	}

	static OSClient.OSClientV2 os() {
		return TestCloud.client("project-t");
	}

	/**
	 * Boots a flavor 1 server on net-t and returns its id; with floating true it also allocates a
	 * public floating IP and attaches it.
	 */
	static String boot(String name, String imageId, boolean floating) {
		String id = os().compute().servers().boot(Builders.server().name(name).flavor("1").image(imageId)
				.networks(Collections.singletonList(network.getId())).build()).getId();
		if (floating) {
			String address = os().compute().floatingIps().allocateIP("public").getFloatingIpAddress();
			os().compute().floatingIps().addFloatingIP(os().compute().servers().get(id), address);
		}
		return id;
	}

	/** The server's service, as discovery makes it. */
	static IAdaptiveService57 service(String serverId) throws Exception {
		// Runs a full discovery on the controller on every call, then expects exactly one
		// OpenStackServer service with that Server-Id.
		ITask57 task = Factory.getInstance(ITaskMgr57.class).createTask("OPENSTACK", "discovery", vim);
		assertEquals(0, new DiscoveryTaskRunner().execute(task, "job-discovery", null));
		IAdaptiveServiceMgr57 services = Factory.getInstance(IAdaptiveServiceMgr57.class);
		List<String> oids = services.indexQuery(ServiceDefinitionMgr.getDefinitionOID("OpenStackServer"), "Server-Id", serverId);
		assertEquals(1, oids.size());
		return services.getService(oids.get(0));
	}

	/**
	 * OID of the equipment record whose IPAddress is the given address, which resource discovery
	 * creates for a managed VM.
	 */
	static String equipmentOid(String ipAddress) throws Exception {
		return BOMUtil.query(EquipmentManager.class.getName(), false).where("IPAddress").eq(ipAddress).result(null).getOID();
	}

	@Test
	public void serverIsDiscoveredAsAManagedResource() throws Exception {
		// A server with a floating IP and a profiled image is discovered: the equipment at that
		// address becomes Managed-Resource and Manage-VM-as-Resource is set true.
		IAdaptiveService57 service = service(boot("vm-managed", image, true));
		String floating = (String) service.getAttribute("Floating-IP-Address").getValue();
		assertEquals(0, run(new OSServerResourceDiscovery(), service.getServiceOID(), new InvObject("none"), "job-discover"));
		assertEquals(equipmentOid(floating), service.getAttribute("Managed-Resource").getValue());
		assertEquals(true, service.getAttribute("Manage-VM-as-Resource").getValue());
	}

	@Test
	public void serverWithoutPublicAddressOrProfileIsNotDiscovered() throws Exception {
		// Without a floating IP, discovery fails with ERROR OPENSTACK_SERVICE-20 naming the
		// server.
		IAdaptiveService57 hidden = service(boot("vm-hidden", image, false));
		assertEquals(6, run(new OSServerResourceDiscovery(), hidden.getServiceOID(), new InvObject("none"), "job-hidden"));
		assertTrue(Jobs.getLog("job-hidden").contains("ERROR OPENSTACK_SERVICE-20: vm-hidden"));

		// An image with no registered discovery profile fails with OPENSTACK_SERVICE-22 naming the
		// image.
		String unknownImage = TestCloud.image("unknown").getId();
		IAdaptiveService57 unprofiled = service(boot("vm-unprofiled", unknownImage, true));
		assertEquals(6, run(new OSServerResourceDiscovery(), unprofiled.getServiceOID(), new InvObject("none"), "job-unprofiled"));
		assertTrue(Jobs.getLog("job-unprofiled").contains("ERROR OPENSTACK_SERVICE-22: unknown"));
	}

	@Test
	public void floatingIpIsAssignedAndTheVmDiscoveredAfterItsBootWait() throws Exception {
		String serverId = boot("vm-float", image, false);
		// The server has no floating IP, so one is allocated in project-t first for the task to
		// attach.
		os().compute().floatingIps().allocateIP("public");
		InvObject data = userData("TASKDEF-1420519209174_", "OS-Controller-Service-OID", vim, "OS-Server-Id", serverId,
				"OS-External-Network-Id", network.getId(), "Manage-VM-Resource", true);
		// The task attaches the IP and writes it to OS-Floating-IP; with Manage-VM-Resource true
		// it also discovers the VM after the image's boot wait and writes the equipment OID to
		// Resource-OID. The floating address is the second address on net-t.
		assertEquals(0, run(new OSServerAssignFloatingIP(), null, data, "job-float"));
		String floating = (String) data.readProperty("TASKDEF-1420519209174_OS-Floating-IP");
		assertEquals(floating, os().compute().servers().get(serverId).getAddresses().getAddresses("net-t").get(1).getAddr());
		assertEquals(equipmentOid(floating), data.readProperty("TASKDEF-1420519209174_Resource-OID"));
	}

	@Test
	public void networkSettingsAreReadByName() throws Exception {
		// Settings are found by tenant and network name: the network's id, not external and admin
		// state up.
		InvObject data = userData("TASKDEF-1420783067984_", "OS-Controller-Service-OID", vim, "OS-Tenant-Name", "project-t", "OS-Network-Name", "net-t");
		assertEquals(0, run(new OSGetNetworkSettings(), null, data, "job-settings"));
		assertEquals(network.getId(), data.readProperty("TASKDEF-1420783067984_OS-Network-UUID"));
		assertEquals(false, data.readProperty("TASKDEF-1420783067984_OS-Network-Is-External"));
		assertEquals(true, data.readProperty("TASKDEF-1420783067984_OS-Network-Is-Admin-State-Up"));

		// An unknown network name fails with OPENSTACK_SERVICE-24.
		data.storeProperty("TASKDEF-1420783067984_OS-Network-Name", "no-such-net");
		assertEquals(6, run(new OSGetNetworkSettings(), null, data, "job-no-net"));
		assertTrue(Jobs.getLog("job-no-net").contains("ERROR OPENSTACK_SERVICE-24"));
	}

	@Test
	public void extraRoutesAreAddedToTheRouters() throws Exception {
		// Routes are given as destination=nexthop; the task writes the router's id to
		// OS-Router-id.
		InvObject data = userData("TASKDEF-1420935382302_", "OS-Controller-Service-OID", vim, "OS-Extra-Routes", "192.168.50.0/24=10.6.0.9");
		assertEquals(0, run(new OSServerExtraRoutes(), null, data, "job-routes"));
		assertEquals(router.getId(), data.readProperty("TASKDEF-1420935382302_OS-Router-id"));
		assertEquals("10.6.0.9", os().networking().router().get(router.getId()).getRoutes().get(0).getNexthop());

		// An empty route list fails.
		data.storeProperty("TASKDEF-1420935382302_OS-Extra-Routes", "");
		assertEquals(6, run(new OSServerExtraRoutes(), null, data, "job-routes"));
	}

	@Test
	public void allowedAddressesAreAddedToTheServersPorts() throws Exception {
		String serverId = boot("vm-pairs", image, false);
		OWSet<String> addresses = new OWSet<>(String.class);
		addresses.add("10.99.0.0/24");
		InvObject data = userData("TASKDEF-1420929902398_", "OS-Controller-Service-OID", vim, "OS-Server-Id", serverId, "Allowed-Addresses", addresses);
		assertEquals(0, run(new OSServerSetAllowedSubnets(), null, data, "job-pairs"));
		String portId = ((List<?>) data.readProperty("TASKDEF-1420929902398_OS-Port-UUID")).get(0).toString();
		Port port = os().networking().port().get(portId);
		assertEquals(serverId, port.getDeviceId());
		assertEquals("10.99.0.0/24", port.getAllowedAddressPairs().iterator().next().getIpAddress());

		// An empty set of addresses fails.
		data.storeProperty("TASKDEF-1420929902398_Allowed-Addresses", new OWSet<>(String.class));
		assertEquals(6, run(new OSServerSetAllowedSubnets(), null, data, "job-pairs"));
	}

	@Test
	public void serverIsResizedToAFlavorByIdOrByCpuStep() throws Exception {
		String serverId = boot("vm-resize", image, false);
		IAdaptiveService57 service = service(serverId);
		// VCPU-Resize 1 moves one CPU step up, from flavor 1 to flavor 3, and the service's Flavor
		// follows as m1.medium.
		assertEquals(0, run(new ServerResizeRunner(), service.getServiceOID(), userData("TASKDEF-1_", "VCPU-Resize", 1), "job-resize"));
		assertEquals("3", os().compute().servers().get(serverId).getFlavorId());
		assertEquals("m1.medium", service.getAttribute("Flavor").getValue());

		// An explicit Flavor-Id resizes to it; flavor 99 fails with OPENSTACK_SERVICE-151 naming
		// it, and a further CPU step from flavor 4 finds no flavor and fails with
		// OPENSTACK_SERVICE-152.
		assertEquals(0, run(new ServerResizeRunner(), service.getServiceOID(), userData("TASKDEF-1_", "Flavor-Id", "4"), "job-resize"));
		assertEquals("4", os().compute().servers().get(serverId).getFlavorId());
		assertEquals(6, run(new ServerResizeRunner(), service.getServiceOID(), userData("TASKDEF-1_", "Flavor-Id", "99"), "job-bad-flavor"));
		assertTrue(Jobs.getLog("job-bad-flavor").contains("ERROR OPENSTACK_SERVICE-151: 99"));
		assertEquals(6, run(new ServerResizeRunner(), service.getServiceOID(), userData("TASKDEF-1_", "VCPU-Resize", 1), "job-no-flavor"));
		assertTrue(Jobs.getLog("job-no-flavor").contains("ERROR OPENSTACK_SERVICE-152"));
	}

	@Test
	public void vduVmScalesUpOneCpuStepWhenNormal() throws Exception {
		String serverId = boot("vm-scale", image, false);
		IAdaptiveService57 service = service(serverId);
		IVduRepository vdus = Factory.getInstance(IVduRepository.class);
		// VMCpuScaleUp takes a VDU id; for a NORMAL VDU the server moves from flavor 1 to 3, the
		// service's Flavor-Id follows and the VDU's required CPU count becomes 2.
		vdus.add(new VduRecordBean("vdu-scale", "scale", VduStatus.NORMAL, service.getServiceOID()));
		assertEquals(0, run(new VMCpuScaleUp(), "vdu-scale", new InvObject("none"), "job-scale"));
		assertEquals("3", os().compute().servers().get(serverId).getFlavorId());
		assertEquals("3", service.getAttribute("Flavor-Id").getValue());
		assertEquals(2, vdus.findById("vdu-scale").getCpuRequired());

		// A STOPPED VDU fails with OPENSTACK_SERVICE-203 giving its name and status.
		vdus.add(new VduRecordBean("vdu-stopped", "stopped", VduStatus.STOPPED, service.getServiceOID()));
		assertEquals(6, run(new VMCpuScaleUp(), "vdu-stopped", new InvObject("none"), "job-stopped"));
		assertTrue(Jobs.getLog("job-stopped").contains("ERROR OPENSTACK_SERVICE-203: stopped|Vdu Status: STOPPED"));
	}

	@Test
	public void floatingIpTaskFailsForAServerThatIsNotActive() throws Exception {
		String stopped = boot("vm-stopped", image, false);
		// A stopped server is not active, so floating IP assignment fails with
		// OPENSTACK_SERVICE-5.
		os().compute().servers().action(stopped, Action.STOP);
		InvObject data = userData("TASKDEF-1420519209174_", "OS-Controller-Service-OID", vim, "OS-Server-Id", stopped,
				"OS-External-Network-Id", network.getId(), "Manage-VM-Resource", false);
		assertEquals(6, run(new OSServerAssignFloatingIP(), null, data, "job-float-stopped"));
		assertTrue(Jobs.getLog("job-float-stopped").contains("ERROR OPENSTACK_SERVICE-5"));
	}

	@Test
	public void extraRoutesKeepTheRoutesARouterHasAndAnUnpairedRouteFails() throws Exception {
		Router current = os().networking().router().get(router.getId());
		// Presets one route; adding one more keeps it, giving 2.
		os().networking().router().update(current.toBuilder().noRoutes().route("192.168.60.0/24", "10.6.0.10").build());
		InvObject data = userData("TASKDEF-1420935382302_", "OS-Controller-Service-OID", vim, "OS-Extra-Routes", "192.168.61.0/24=10.6.0.11");
		assertEquals(0, run(new OSServerExtraRoutes(), null, data, "job-append"));
		assertEquals(2, os().networking().router().get(router.getId()).getRoutes().size());

		// The second entry has no next hop, so the task fails and neither new route is added,
		// leaving 2; the routes are then cleared from router-t.
		data.storeProperty("TASKDEF-1420935382302_OS-Extra-Routes", "192.168.62.0/24=10.6.0.12,192.168.63.0/24");
		assertEquals(6, run(new OSServerExtraRoutes(), null, data, "job-append"));
		current = os().networking().router().get(router.getId());
		assertEquals(2, current.getRoutes().size());
		os().networking().router().update(current.toBuilder().noRoutes().build());
	}

	@Test
	public void vmOfAnImageWithNoBootWaitIsDiscoveredAtOnce() throws Exception {
		// An image registered with boot wait 0 lets floating IP assignment with Manage-VM-Resource
		// true discover the VM without waiting and write its equipment OID.
		String noWait = TestCloud.image("cirros-now").getId();
		((SoftwareImageManager) Factory.getInstance(ISoftwareImageManager.class)).add(new VimImageBuilder().imageId(noWait)
				.name("cirros-now").discoveryProfile("profile-linux").bootWaitTime(0).build());
		String serverId = boot("vm-now", noWait, false);
		os().compute().floatingIps().allocateIP("public");
		InvObject data = userData("TASKDEF-1420519209174_", "OS-Controller-Service-OID", vim, "OS-Server-Id", serverId,
				"OS-External-Network-Id", network.getId(), "Manage-VM-Resource", true);
		assertEquals(0, run(new OSServerAssignFloatingIP(), null, data, "job-now"));
		String floating = (String) data.readProperty("TASKDEF-1420519209174_OS-Floating-IP");
		assertEquals(equipmentOid(floating), data.readProperty("TASKDEF-1420519209174_Resource-OID"));
	}
}
