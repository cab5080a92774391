/*
 * Runs VnfdFromHeatTemplateRunner through the task manager to build VNF descriptors from the
 * stacks or servers of project-d, then reads each descriptor back by name. Setup registers the
 * task definition and creates several resources: a stack "pair" of two servers, pair-a and pair-b,
 * with the same image; a lone server probe-x; and a server bare-z whose ports are deleted. The
 * tests differ only in discovery method, grouping and selection, and check how servers are grouped
 * into VDUs.
 */
package com.obviro.openstack.nfv.task;

import static org.junit.Assert.assertEquals;

import com.obviro.common.binder.Factory;
import com.obviro.nfv.descriptor.manager.VnfdManager;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.ITaskMgr57;
import com.obviro.redcell.rci.task.TaskDefinition;
import com.obviro.rest.nfv.api.descriptor.VDU;
import com.obviro.rest.nfv.api.descriptor.VnfDescriptor;
import com.obviro.runtime.OWSet;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;

public class VnfdFromHeatTemplateRunnerTest {
	static final String PREFIX = "TASKDEF-1436893276065_";
	static final String PAIR = "heat_template_version: 2015-04-30\n"
			+ "description: Two servers of one image\n"
			+ "parameters:\n"
			+ "  net:\n"
			+ "    type: string\n"
			+ "resources:\n"
			+ "  first:\n"
			+ "    type: OS::Nova::Server\n"
			+ "    properties: { name: pair-a, image: cirros, flavor: m1.tiny, networks: [ { network: { get_param: net } } ] }\n"
			+ "  second:\n"
			+ "    type: OS::Nova::Server\n"
			+ "    properties: { name: pair-b, image: cirros, flavor: m1.small, networks: [ { network: { get_param: net } } ] }\n";

	static final String TASK = "com.obviro.redcell.inventory.task.TaskDefinition::VnfdFromHeatTemplate";
	static String vim;

	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start().getOid();
		// The definition must be saved before createTask can build a task for TASK.
		Inventory.save(new TaskDefinition(TASK, "VNF Descriptor", VnfdFromHeatTemplateRunner.class.getName()));
		String image = TestCloud.image("cirros").getId();
		TestCloud.tenant("project-d");
		Network network = TestCloud.network("project-d", "net-d", "10.1.1.0/24");
		// The stack's net parameter is net-d's id, so both stack servers sit on net-d.
		TestCloud.client("project-d").heat().stacks().create(Builders.stack().name("pair").template(PAIR)
				.parameters(Collections.singletonMap("net", network.getId())).build());
		TestCloud.client("project-d").compute().servers().boot(Builders.server().name("probe-x").flavor("1").image(image)
				.networks(Collections.singletonList(network.getId())).build());
		OSClient.OSClientV2 os = TestCloud.client("project-d");
		String bare = os.compute().servers().boot(Builders.server().name("bare-z").flavor("1").image(image)
				.networks(Collections.singletonList(network.getId())).build()).getId();
		// Deleting every port whose device is bare-z leaves that server with no ports.
		for (Port port : os.networking().port().list()) {
			if (bare.equals(port.getDeviceId())) {
				os.networking().port().delete(port.getId());
			}
		}
	}

	/**
	 * The Stacks and Servers attributes take a typed OWSet.
	 */
	static OWSet<String> set(String... values) {
		OWSet<String> set = new OWSet<>(String.class);
		set.addAll(Arrays.asList(values));
		return set;
	}

	/**
	 * All other user data is fixed. The name pattern "pair-.*" only matters for "Name Pattern"
	 * grouping. The task must exit with 0, and the descriptor is then loaded by name.
	 */
	static VnfDescriptor run(String name, String method, String grouping, OWSet<String> stacks, OWSet<String> servers) throws Exception {
		ITask57 task = Factory.getInstance(ITaskMgr57.class).createTask("OPENSTACK", TASK, vim);
		task.setUserData(TestCloud.userData(PREFIX, "Vnf-Descriptor-Name", name, "Vnf-Descriptor-Version", "1.0",
				"Vnf-Descriptor-Vendor", "lab", "Vnf-Descriptor-Description", "from the cloud", "Tenant-Name", "project-d",
				"Stacks", stacks, "Servers", servers, "Vnf-Flavor-Name", "small", "Group-VDUs-By", grouping,
				"Reg-Ex-Name-Pattern", "pair-.*", "Management-Interface-Name", "eth0", "Create-External-Connection-Points", true,
				"Discovery-Method", method, "Heat-Template-Files", null));
		assertEquals(0, task.execute("job-" + name));
		return VnfdManager.getByName(name);
	}

	@Test
	public void vnfdFromAStackGroupsItsServersByImage() throws Exception {
		// The stack "gone" does not exist, yet the task still exits with 0. The two stack servers
		// share an image, so they form one VDU with at most 2 instances, and the flavor requires
		// 2. The single virtual link is named after net-d, and there is one connection point.
		VnfDescriptor vnfd = run("by-image", "Stacks", "Image", set("pair", "gone"), null);
		assertEquals(1, vnfd.getVdus().size());
		assertEquals(2, vnfd.getVdus().get(0).getMaxInstances());
		assertEquals(2, vnfd.getDeploymentFlavors().get(0).getVdus().get(0).getInstancesRequired());
		assertEquals("net-d", vnfd.getVirtualLinks().get(0).getName());
		assertEquals(1, vnfd.getConnectionPoints().size());
	}

	@Test
	public void vnfdFromServersByNamePatternGroupsTheMatchingServers() throws Exception {
		// pair-a and pair-b match pair-.* and form one VDU with at most 2 instances. probe-x does
		// not match and forms its own VDU with at most 1.
		VnfDescriptor vnfd = run("by-name", "Servers", "Name Pattern", null, set("pair-a", "pair-b", "probe-x"));
		assertEquals(2, vnfd.getVdus().size());
		for (VDU vdu : vnfd.getVdus()) {
			assertEquals(vdu.getName().equals("probe-x") ? 1 : 2, vdu.getMaxInstances());
			assertEquals("net-d", vdu.getVnfComponents().get(0).getConnectionPoints().get(0).getName());
		}
	}

	@Test
	public void vnfdFromAServerWithoutPortsHasAVduWithoutConnectionPoints() throws Exception {
		// With no grouping, bare-z gives a single VDU, and its component has no connection points
		// because the server has no ports.
		VnfDescriptor vnfd = run("no-ports", "Servers", "No Grouping", null, set("bare-z"));
		assertEquals(1, vnfd.getVdus().size());
		assertEquals(0, vnfd.getVdus().get(0).getVnfComponents().get(0).getConnectionPoints().size());
	}
}
