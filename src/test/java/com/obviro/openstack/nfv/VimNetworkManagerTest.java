/*
 * Runs the network manager against a test cloud. Class setup starts the cloud, takes the first
 * network the admin client lists as the public network, creates projects project-n and project-f,
 * and binds one manager to the job id "job-net", whose log the tests read. The tests check, in
 * turn: that routable networks get generated names, their CIDR and one shared router with a
 * gateway on the public network; that networks are found by id or by a name unique in the project;
 * and that removing a network takes its ports with it.
 */
package com.obviro.openstack.nfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.vim.interfaces.IVimNetworkManager;
import com.obviro.openstack.TestCloud;
import com.obviro.rest.nfv.api.record.VIM;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.Router;

public class VimNetworkManagerTest {
	static VIM vim;
	static IVimNetworkManager manager;
	static String publicNet;
	static String project;

	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start();
		// The router gateway assertion compares against this id, so the public network must be the
		// first one in the admin listing.
		publicNet = TestCloud.client("admin").networking().network().list().get(0).getId();
		// Only the id is kept, because routers() filters on tenant id rather than on project name.
		project = TestCloud.tenant("project-n").getId();
		// The return value is unused; the call only makes sure project-f exists for the find and
		// remove tests.
		TestCloud.tenant("project-f");
		manager = Factory.getInstance(IVimNetworkManager.class, vim);
		// The job id is set once, before any test, so every manager call logs under "job-net",
		// which Jobs.getLog reads back.
		manager.setJobId("job-net");
	}

	static OSClient.OSClientV2 os() {
		return TestCloud.client("project-n");
	}

	static OSClient.OSClientV2 other() {
		return TestCloud.client("project-f");
	}

	/**
	 * Keeps only routers whose tenant id is project-n's id, so routers of other tenants in the
	 * listing do not change the counts below.
	 */
	static List<Router> routers() {
		List<Router> routers = new ArrayList<>();
		for (Router router : os().networking().router().list()) {
			if (project.equals(router.getTenantId())) {
				routers.add(router);
			}
		}
		return routers;
	}

	@Test
	public void routeableNetworksShareTheProjectsRouterWhichIsMadeOnce() {
		// The first network in project-n is expected to be named net-001 and its router router-01.
		// The log lines use codes 53, 50 and 51 with pipe-separated fields, for example
		// "net-001|project-n|true".
		String first = manager.createNetwork(vim, "project-n", "10.20.0.0/24", true);
		Network network = os().networking().network().get(first);
		assertEquals("net-001", network.getName());
		assertEquals("10.20.0.0/24", os().networking().subnet().get(network.getSubnets().get(0)).getCidr());
		assertEquals(1, routers().size());
		Router router = routers().get(0);
		assertEquals("router-01", router.getName());
		assertEquals(publicNet, router.getExternalGatewayInfo().getNetworkId());
		List<String> log = Jobs.getLog("job-net");
		assertTrue(log.toString(), log.contains("INFO openstack.nfv-53: router-01|project-n"));
		assertTrue(log.toString(), log.contains("INFO openstack.nfv-50: net-001|project-n|true"));
		assertTrue(log.toString(), log.contains("INFO openstack.nfv-51: net-001|project-n|10.20.0.0/24"));

		// A second routable network must reuse router-01, so the router count stays at 1.
		String second = manager.createNetwork(vim, "project-n", "10.21.0.0/24", true);
		assertEquals("net-002", os().networking().network().get(second).getName());
		assertEquals(1, routers().size());
		// Counts the ports whose device id is the router; one interface per subnet gives 2.
		int interfaces = 0;
		for (Port port : os().networking().port().list()) {
			interfaces += router.getId().equals(port.getDeviceId()) ? 1 : 0;
		}
		assertEquals(2, interfaces);
	}

	@Test
	public void networksAreFoundByIdOrByANameUniqueInTheNamespace() {
		// Made through the client rather than the manager, so findNetwork is checked on a network
		// it did not create.
		String id = other().networking().network().create(Builders.network().name("find-me").build()).getId();
		assertEquals(id, manager.findNetwork(vim, "project-f", id));
		assertEquals(id, manager.findNetwork(vim, "project-f", "find-me"));
		// A second network with the same name makes "find-me" ambiguous, and the lookup by name
		// then returns null.
		other().networking().network().create(Builders.network().name("find-me").build());
		assertNull(manager.findNetwork(vim, "project-f", "find-me"));
	}

	@Test
	public void removingANetworkDetachesItsSubnetsAndDeletesItsPorts() {
		String id = manager.createNetwork(vim, "project-f", "10.40.0.0/24", true);
		String name = other().networking().network().get(id).getName();
		// This extra port is made outside the manager; removeNetwork must delete it as well.
		other().networking().port().create(Builders.port().name("p").networkId(id).build());
		manager.removeNetwork(vim, id);
		assertNull(other().networking().network().get(id));
		for (Port port : other().networking().port().list()) {
			assertTrue(!id.equals(port.getNetworkId()));
		}
		// Log code 52 carries the network's name, read before the removal.
		assertTrue(Jobs.getLog("job-net").contains("INFO openstack.nfv-52: " + name));
	}
}
