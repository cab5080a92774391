/*
 * Checks the capacity figures the VIM capacity manager reads from a controller started through
 * TestCloud. The class setup uploads an image, creates project-c with one network and boots two
 * servers there, on flavors "2" and "3". Both tests expect those servers to add up to 3 CPUs and
 * 2048 + 4096 of memory: once summed per hypervisor, and once against the project's quota.
 */
package com.obviro.openstack.nfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obviro.common.binder.Factory;
import com.obviro.nfv.vim.interfaces.IVimCapacityManager;
import com.obviro.openstack.TestCloud;
import com.obviro.rest.nfv.api.nfvi.HypervisorStats;
import com.obviro.rest.nfv.api.nfvi.VimCapacity;
import com.obviro.rest.nfv.api.record.VIM;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.network.Network;

public class VimCapacityManagerTest {
	static VIM vim;
	static IVimCapacityManager manager;

	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start();
		String image = TestCloud.image("cirros").getId();
		TestCloud.tenant("project-c");
		Network network = TestCloud.network("project-c", "net-c", "10.3.0.0/24");
		OSClient.OSClientV2 os = TestCloud.client("project-c");
		for (String flavor : new String[] {"2", "3"}) {
			os.compute().servers().boot(Builders.server().name("vm-" + flavor).flavor(flavor).image(image)
					.networks(Collections.singletonList(network.getId())).build());
		}
		// The manager is looked up with the VIM as its argument and is given a job id before any
		// call.
		manager = Factory.getInstance(IVimCapacityManager.class, vim);
		manager.setJobId("job-capacity");
	}

	@Test
	public void capacityHasOneEntryPerHypervisorWithWhatItsServersUse() throws Exception {
		VimCapacity capacity = manager.getCapacity(vim);
		assertEquals(1, capacity.getHypervisors().size());
		HypervisorStats stats = capacity.getHypervisors().get(0);
		// One hypervisor is expected, named "compute-1", with the VIM's name as its cloud id.
		assertEquals("compute-1", stats.getName());
		assertEquals(vim.getName(), stats.getCloudId());
		assertEquals(3, stats.getCpuUsed());
		assertEquals(2048 + 4096, stats.getMemoryUsed());
	}

	@Test
	public void tenantCapacityIsItsQuotaAgainstItsServersUsage() throws Exception {
		VimCapacity capacity = manager.getTenantCapacity(vim, "project-c");
		// 20 is the project's CPU quota. The used figures equal the hypervisor's because both
		// servers are in project-c.
		assertEquals(20, capacity.getCpuTotal());
		assertEquals(3, capacity.getCpuUsed());
		assertEquals(2048 + 4096, capacity.getMemoryUsed());
		assertEquals(2, capacity.getInstancesUsed());
		// An unknown project gives null rather than an exception.
		assertNull(manager.getTenantCapacity(vim, "no-such-project"));
	}
}
