/*
 * Runs the resource manager against a test cloud and checks four things: credential and address
 * validation, the listing of namespaces and hosts, and the creation, update and deletion of
 * inventory service records for the cloud's tenants, networks, security groups and hypervisors.
 * The ignore property is set before the cloud and the manager are made, and the namespace test
 * depends on it. Counts are read back through index queries keyed on the VIM's oid.
 */
package com.obviro.openstack.nfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.nfv.vim.interfaces.IVimResourceManager;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.rest.nfv.api.record.VIM;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class VimResourceManagerTest {
	static VIM vim;
	static IVimResourceManager manager;

	@BeforeClass
	public static void cloud() {
		// With "services" ignored, getNamespaces lists only admin and project-r, even though setup
		// creates the services project.
		System.setProperty("com.obviro.openstack.project.ignore", "services");
		vim = TestCloud.start();
		TestCloud.tenant("project-r");
		TestCloud.tenant("services");
		manager = Factory.getInstance(IVimResourceManager.class, vim);
		manager.setJobId("job-vim");
	}

	/**
	 * Adds up the services of a definition whose osTARGET or TenantTARGET index equals the VIM
	 * oid. For example, one tenant service under each attribute gives 2.
	 */
	static int count(String definition) throws Exception {
		IAdaptiveServiceMgr57 services = Factory.getInstance(IAdaptiveServiceMgr57.class);
		return services.indexQuery(ServiceDefinitionMgr.getDefinitionOID(definition), "osTARGET", vim.getOid()).size()
				+ services.indexQuery(ServiceDefinitionMgr.getDefinitionOID(definition), "TenantTARGET", vim.getOid()).size();
	}

	@Test
	public void validateAcceptsGoodCredentialsAndRefusesWrongOnesAndDeadAddresses() throws Exception {
		assertTrue(manager.validate(vim));
		// A wrong password is refused with code 10, followed by the VIM name, "|" and its URL.
		assertRefused(TestCloud.register("vim-bad-password", "wrong"), "openstack.nfv-10: ");
		int closed;
		// Port 0 yields a free port; once the socket is closed nothing listens there, so the
		// address is dead.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		VIM dead = TestCloud.register("vim-dead", TestCloud.PASSWORD);
		// The URL set here is the one assertRefused reads back through getUrl. A dead address is
		// refused with code 11.
		dead.toBuilder().url("http://127.0.0.1:" + closed + "/v2.0");
		assertRefused(dead, "openstack.nfv-11: ");
	}

	private static void assertRefused(VIM bad, String message) {
		try {
			manager.validate(bad);
			fail("validated");
		} catch (OWUserException e) {
			// Only the prefix is matched, so any text after the URL is allowed.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message + bad.getName() + "|" + bad.getUrl()));
		}
	}

	@Test
	public void namespacesLeaveOutIgnoredProjectsAndHostsAreTheHypervisors() throws Exception {
		// The expected order is admin, then project-r. The only host listed is the hypervisor
		// compute-1.
		assertEquals(Arrays.asList("admin", "project-r"), manager.getNamespaces(vim));
		assertEquals(Arrays.asList("compute-1"), manager.getHosts(vim));
	}

	@Test
	public void resourcesAreResyncedIntoServicesAndDroppedWithTheVim() throws Exception {
		manager.createVimResources(vim);
		// After creation there are 2 tenants, 1 network, 2 security groups and 1 hypervisor.
		assertEquals(2, count("OpenStackTenant"));
		assertEquals(1, count("OpenStackNetwork"));
		assertEquals(2, count("OpenStackSecurityGroup"));
		assertEquals(1, count("OpenStackHypervisor"));
		// The network is added outside the manager, so only updateVimResources can bring the
		// network count to 2.
		TestCloud.client("project-r").networking().network().create(org.openstack4j.api.Builders.network().name("net-r").build());
		manager.updateVimResources(vim);
		assertEquals(2, count("OpenStackNetwork"));

		manager.deleteVimResources(vim);
		// Security groups are not part of this sum.
		assertEquals(0, count("OpenStackTenant") + count("OpenStackNetwork") + count("OpenStackHypervisor"));
	}
}
