/*
 * Runs the VNF manager against a test cloud. It covers flavor matching, discovery of VMs, filling
 * a VDU record and its inventory from a running server, the stop, start, suspend, resume, heal and
 * migrate actions, and termination. Helpers key each VDU and VNF record on a server id, so every
 * test's VNF gets its own oid. Actions return before the server changes, so each test first calls
 * the manager and then await, which looks up the process monitor for that VNF oid and event and
 * waits for its jobs. Every call logs under "job-vnf".
 */
package com.obviro.openstack.nfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.domain.model.DescriptorCache;
import com.obviro.nfv.domain.model.IDescriptorCache;
import com.obviro.nfv.lifecycle.notification.interfaces.ILifecycleProcessManager;
import com.obviro.nfv.lifecycle.notification.interfaces.LifecycleProcessManager;
import com.obviro.nfv.vim.interfaces.IVimVnfManager;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.rci.inventory.equipment.IEquipmentMgr57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.rest.nfv.api.descriptor.ResourceCreationMethod;
import com.obviro.rest.nfv.api.descriptor.builders.VDUBuilder;
import com.obviro.rest.nfv.api.job.JobState;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;
import com.obviro.rest.nfv.api.nfvi.VirtualMachine;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.rest.nfv.api.record.VduRecord;
import com.obviro.rest.nfv.api.record.VduStatus;
import com.obviro.rest.nfv.api.record.VnfRecord;
import com.obviro.rest.nfv.api.record.VnfcConnectionPointRec;
import com.obviro.rest.nfv.api.record.builders.VduRecordBuilder;
import com.obviro.rest.nfv.api.record.builders.VnfRecordBuilder;
import com.obviro.rest.nfv.api.record.builders.VnfcConnectionPointRecBuilder;
import com.obviro.rest.nfv.api.record.builders.VnfcInstanceBuilder;
import com.obviro.runtime.OWSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Action;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;

public class VimVnfManagerTest {
	static VIM vim;
	static IVimVnfManager manager;
	static String image;
	static Network network;

	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start();
		// Every server booted by these tests uses this image id.
		image = TestCloud.image("cirros").getId();
		TestCloud.tenant("project-v");
		network = TestCloud.network("project-v", "net-v", "10.4.0.0/24");
		manager = Factory.getInstance(IVimVnfManager.class, vim);
		manager.setJobId("job-vnf");
	}

	static OSClient.OSClientV2 os() {
		return TestCloud.client("project-v");
	}

	/**
	 * Boots with flavor "2" on the single test network; discovery later reports 1 CPU for this
	 * flavor.
	 */
	static Server boot(String name) {
		return os().compute().servers().boot(Builders.server().name(name).flavor("2").image(image)
				.networks(Collections.singletonList(network.getId())).build());
	}

	/**
	 * The oid "vdu-" + serverId and vnfId "vnf-" + serverId keep records of different servers
	 * apart. The hostname compute-1 is the only hypervisor host.
	 */
	static VduRecord vdu(String serverId, VduStatus status) {
		return new VduRecordBuilder().oid("vdu-" + serverId).name("vdu").vnfId("vnf-" + serverId).virtualMachineId(serverId)
				.status(status).hostname("compute-1").build();
	}

	/**
	 * The VNF oid is taken from the VDU's vnfId, which is the key await later uses to find the
	 * process monitor.
	 */
	static VnfRecord vnf(VduRecord vdu) {
		return new VnfRecordBuilder().oid(vdu.getVnfId()).name("vnf").namespace("project-v").vduRecords(Arrays.asList(vdu)).build();
	}

	/**
	 * Casts to ProcessMonitor for awaitJobs, which waits up to 10000 ms and returns the resulting
	 * job state.
	 */
	static JobState await(VnfRecord vnf, LifecycleEventType event) throws Exception {
		ILifecycleProcessManager processes = Factory.getInstance(ILifecycleProcessManager.class);
		return ((LifecycleProcessManager.ProcessMonitor) processes.get(vnf.getOid(), event)).awaitJobs(10000);
	}

	/**
	 * Returns the status enum's name, for example "SHUTOFF" or "ACTIVE".
	 */
	static String status(String serverId) {
		return os().compute().servers().get(serverId).getStatus().name();
	}

	@Test
	public void flavorIsMatchedOrMadeForTheVdu() throws Exception {
		// A request of 1 CPU, 2048 MB and 20 disk matches the existing flavor "2". A request of 3,
		// 3000 and 5 matches none, so a flavor is made whose name joins the three values:
		// cpu-3-ram-3000-disk-5.
		assertEquals("2", manager.resolveFlavorId(vim, new VduRecordBuilder().cpu(1).memory(2048).disk(20).build()));
		String made = manager.resolveFlavorId(vim, new VduRecordBuilder().cpu(3).memory(3000).disk(5).build());
		assertEquals("cpu-3-ram-3000-disk-5", os().compute().flavors().get(made).getName());
	}

	@Test
	public void discoverListsTheNamespacesVirtualMachines() throws Exception {
		Server server = boot("vm-discover");
		VirtualMachine found = null;
		// Keeps the last VM whose server id matches. found stays null if discovery omits the
		// server.
		for (VirtualMachine vm : manager.discover(vim, "project-v")) {
			found = server.getId().equals(vm.getServerId()) ? vm : found;
		}
		assertEquals("vm-discover", found.getName());
		assertEquals(VduStatus.NORMAL, found.getStatus());
		assertEquals(1, found.getCpu());
		assertEquals("cirros", found.getImage());
		assertEquals(Arrays.asList(network.getId()), found.getNetworkIds());
	}

	@Test
	public void resolvingVmResourcesFillsTheVduAndMakesTheManagedResource() throws Exception {
		// The port is made first so the server can boot on it and the floating IP can be bound to
		// it.
		Port port = os().networking().port().create(Builders.port().name("eth0").networkId(network.getId()).build());
		Server server = os().compute().servers().boot(Builders.server().name("vm-resolve").flavor("2").image(image).addNetworkPort(port.getId()).build());
		NetFloatingIP floating = os().networking().floatingip().create(Builders.netFloatingIP()
				.floatingNetworkId(TestCloud.client("admin").networking().network().list().get(0).getId()).build());
		os().networking().floatingip().associateToPort(floating.getId(), port.getId());
		((DescriptorCache) Factory.getInstance(IDescriptorCache.class)).put("vdu-descriptor",
				new VDUBuilder().name("vdu").sysObjectId("1.3.6.1.4.1.9.1").resourceCreationMethod(ResourceCreationMethod.VIM_MODEL).build());
		// Named eth0 like the port. The assertions expect the port's MAC, the floating address and
		// the subnet CIDR to be written onto this record.
		VnfcConnectionPointRec eth0 = new VnfcConnectionPointRecBuilder().name("eth0").type("EthernetPort").managementInterface(true).build();
		VduRecord vdu = vdu(server.getId(), VduStatus.NORMAL);
		// The hostname is cleared so that resolution must fill it from the server, which is
		// compute-1.
		vdu.toBuilder().descriptorId("vdu-descriptor").hostname(null)
				.vnfcInstances(Arrays.asList(new VnfcInstanceBuilder().name("vnfc").connectionPoints(Arrays.asList(eth0)).build()));

		// The VDU is changed in place: it gains a service oid, an equipment oid, an IP address, a
		// hostname and a CPU count.
		manager.resolveVMResources(vim, vdu);
		IAdaptiveService57 service = Factory.getInstance(com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57.class).getService(vdu.getServiceOid());
		assertEquals(server.getId(), service.getAttribute("Server-Id").getValue());
		assertNotNull(vdu.getEquipmentOid());
		assertEquals(vdu.getEquipmentOid(), service.getAttribute("Managed-Resource").getValue());
		// The VDU's address is the floating address, not the port's fixed one.
		assertEquals(floating.getFloatingIpAddress(), vdu.getIpAddress());
		assertEquals("compute-1", vdu.getHostname());
		assertEquals(1, vdu.getCpuRequired());
		assertEquals(port.getMacAddress(), eth0.getMacAddress());
		assertEquals(floating.getFloatingIpAddress(), eth0.getSecondaryIpAddress());
		assertEquals("10.4.0.0/24", eth0.getSubnet());
		IEquipmentMgr57 equipment = Factory.getInstance(IEquipmentMgr57.class);
		// The connection point's equipment oid must be the eth0 end point of the managed
		// resource's equipment.
		assertEquals(equipment.findEndPointOid(vdu.getEquipmentOid(), "eth0"), eth0.getEquipmentOid());
	}

	@Test
	public void stopStartSuspendAndResumeAreWatchedUntilTheServerGetsThere() throws Exception {
		String serverId = boot("vm-actions").getId();
		VduRecord vdu = vdu(serverId, VduStatus.NORMAL);
		VnfRecord vnf = vnf(vdu);
		// Stop completes, and the server ends up SHUTOFF.
		manager.stop(vim, vnf);
		assertEquals(JobState.COMPLETED, await(vnf, LifecycleEventType.STOP));
		assertEquals("SHUTOFF", status(serverId));
		// While the VDU still says NORMAL, start leaves the server SHUTOFF. Only after the VDU is
		// marked STOPPED does start bring it to ACTIVE.
		manager.start(vim, vnf);
		assertEquals("SHUTOFF", status(serverId));
		vdu.toBuilder().status(VduStatus.STOPPED);
		manager.start(vim, vnf);
		assertEquals(JobState.COMPLETED, await(vnf, LifecycleEventType.START));
		assertEquals("ACTIVE", status(serverId));
		manager.suspend(vim, vnf);
		assertEquals(JobState.COMPLETED, await(vnf, LifecycleEventType.SUSPEND));
		// The VDU is marked SUSPENDED before resume, the same way it was marked STOPPED before
		// start.
		vdu.toBuilder().status(VduStatus.SUSPENDED);
		manager.resume(vim, vnf);
		assertEquals(JobState.COMPLETED, await(vnf, LifecycleEventType.RESUME));
		assertEquals("ACTIVE", status(serverId));
		// Log code 94 carries the VDU name and server id.
		assertTrue(Jobs.getLog("job-vnf").contains("INFO openstack.nfv-94: vdu|" + serverId));
	}

	@Test
	public void watchEndsInErrorWhenTheServerIsDeleted() throws Exception {
		String serverId = boot("vm-gone").getId();
		VnfRecord vnf = vnf(vdu(serverId, VduStatus.NORMAL));
		manager.stop(vim, vnf);
		// The server is deleted while the stop is being watched, so the watch ends in ERROR rather
		// than COMPLETED.
		os().compute().servers().delete(serverId);
		assertEquals(JobState.ERROR, await(vnf, LifecycleEventType.STOP));
	}

	@Test
	public void healStartsAStoppedServer() throws Exception {
		String serverId = boot("vm-heal").getId();
		// The server is stopped outside the manager while the VDU says FAILED. Heal must bring the
		// server to ACTIVE, and it leaves the VDU record at STOPPED.
		os().compute().servers().action(serverId, Action.STOP);
		VnfRecord vnf = vnf(vdu(serverId, VduStatus.FAILED));
		manager.heal(vim, vnf);
		assertEquals(JobState.COMPLETED, await(vnf, LifecycleEventType.HEAL));
		assertEquals("ACTIVE", status(serverId));
		assertEquals(VduStatus.STOPPED, vnf.getVduRecords().get(0).getStatus());
	}

	@Test
	public void migrateMovesToAKnownHostOnly() throws Exception {
		String serverId = boot("vm-migrate").getId();
		VduRecord vdu = vdu(serverId, VduStatus.NORMAL);
		// compute-0 is the source host. compute-9 is not among the cloud's hosts, so it is refused
		// with "bad host!", while compute-1 is accepted.
		vdu.toBuilder().hostname("compute-0");
		VnfRecord vnf = vnf(vdu);
		try {
			manager.migrate(vim, vnf, "compute-9");
			fail("migrated");
		} catch (OWUserException e) {
			assertEquals("bad host!", e.getMessage());
		}
		manager.migrate(vim, vnf, "compute-1");
		assertEquals(JobState.COMPLETED, await(vnf, LifecycleEventType.MIGRATE));
		// After the move, the VDU holds the target host and the MIGRATING status. Log code 97
		// lists the VDU, the server, and the source and target hosts.
		assertEquals("compute-1", vdu.getHostname());
		assertEquals(VduStatus.MIGRATING, vdu.getStatus());
		assertTrue(Jobs.getLog("job-vnf").contains("INFO openstack.nfv-97: vdu|" + serverId + "|compute-0|compute-1"));
	}

	@Test
	public void terminateUndeploysTheServerServiceAndClearsTheVdu() throws Exception {
		// Network-Id-List takes a typed OWSet rather than a plain list.
		OWSet<String> networks = new OWSet<>(String.class);
		networks.add(network.getId());
		// The attributes are given as name and value pairs.
		AdaptiveServiceInvObject service = TestCloud.service("OpenStackServer", "Project", "project-v", "Instance-Name", "vm-term",
				"Flavor-Id", "1", "Image-Id", image, "Network-Id-List", networks);
		// Deploying the service boots the server and writes its id into Server-Id, which is read
		// next.
		Factory.getInstance(IServiceMgr57.class).deployService(service.getOID(), "job-vnf");
		String serverId = (String) service.getAttribute("Server-Id").getValue();
		VduRecord vdu = vdu(serverId, VduStatus.NORMAL);
		vdu.toBuilder().serviceOid(service.getOID());
		// Terminate deletes the server and resets the VDU: no VM id, no service oid, and status
		// OFFLINE.
		manager.terminate(vim, vdu);
		assertNull(os().compute().servers().get(serverId));
		assertNull(vdu.getVirtualMachineId());
		assertNull(vdu.getServiceOid());
		assertEquals(VduStatus.OFFLINE, vdu.getStatus());
	}
}
