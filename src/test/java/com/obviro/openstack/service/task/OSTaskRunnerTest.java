/*
 * Drives OSTaskRunner through create, update and delete of tenants, networks, subnets, ports,
 * routers, floating IPs, security groups, rules and servers, then checks the result on the cloud
 * through openstack4j clients. Task input is an InvObject from TestCloud.serviceData, whose
 * properties are keyed <definition>.<action>_<attribute>; the runner writes ids, names and status
 * back under the same keys, read with readProperty. Storing Provisioned under the service state
 * key before a second run turns the same data into an update. run returns 0 on success, and the
 * refused cases expect 6 with an ERROR OPENSTACK_SERVICE line in the job log. The router and
 * attached subnet case goes through deployService on stored services instead.
 */
package com.obviro.openstack.service.task;

import static com.obviro.openstack.TestCloud.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.core.job.Jobs;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.api.IServiceMgr57;
import com.obviro.runtime.OWSet;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.network.IPVersionType;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.Router;
import org.openstack4j.model.network.Subnet;

public class OSTaskRunnerTest {
	/**
	 * Key of the service state property; set to Provisioned, it makes the next run update the
	 * existing resource rather than create a new one.
	 */
	static final String PROVISIONED = "com.obviro.redcell.service.Service_State";
	static String vim;
	static String project;
	static String publicNet;
	/**
	 * Id of the cirros image the server tests boot from.
	 */
	static String image;

	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start().getOid();
		image = TestCloud.image("cirros").getId();
		OSClient.OSClientV2 admin = TestCloud.client("admin");
		admin.compute().floatingIps().allocateIP("public");
		// The first network the admin lists is taken as the external public network.
		publicNet = admin.networking().network().list().get(0).getId();
		project = TestCloud.tenant("project-p").getId();
	}

	/**
	 * Client for project-p, through which the tests check what the runner made.
	 */
	static OSClient.OSClientV2 os() {
		return TestCloud.client("project-p");
	}

	/**
	 * Creates a network with the given name in project-p through the runner, asserts the run
	 * returned 0 and returns the Network-Id the runner wrote back.
	 */
	static String net(String name) throws Exception {
		InvObject data = TestCloud.serviceData("OpenStackNetwork", "create", "Project", "project-p", "Network-Name", name, "Tenant-Id", project);
		assertEquals(0, run(new OSTaskRunner(), vim, data, "job-net"));
		return (String) data.readProperty("OpenStackNetwork.create_Network-Id");
	}

	@Test
	public void tenantIsCreatedUpdatedAndDeleted() throws Exception {
		// Tenant-Id is null, so the runner creates the tenant and writes its id back;
		// Floating-IPs-Allocated 2 makes it allocate two floating IPs in the new tenant.
		InvObject data = TestCloud.serviceData("OpenStackTenant", "create", "TenantTARGET", vim, "Tenant-Name", "tenant-a",
				"Tenant-Description", "first", "Enabled", true, "Floating-IPs-Allocated", 2, "Tenant-Id", null);
		assertEquals(0, run(new OSTaskRunner(), vim, data, "job-tenant"));
		String id = (String) data.readProperty("OpenStackTenant.create_Tenant-Id");
		assertEquals("tenant-a", TestCloud.client("admin").identity().tenants().get(id).getName());
		assertEquals(2, TestCloud.client("tenant-a").compute().floatingIps().list().size());

		// Marked Provisioned, the next run updates the tenant: the description changes and its
		// floating IPs grow from 2 to 3.
		data.storeProperty(PROVISIONED, "Provisioned");
		data.storeProperty("OpenStackTenant.create_Tenant-Description", "second");
		data.storeProperty("OpenStackTenant.create_Floating-IPs-Allocated", 3);
		assertEquals(0, run(new OSTaskRunner(), vim, data, "job-tenant"));
		assertEquals("second", TestCloud.client("admin").identity().tenants().get(id).getDescription());
		assertEquals(3, TestCloud.client("tenant-a").compute().floatingIps().list().size());

		// A delete needs only the tenant name and id; afterwards the admin lookup returns null.
		assertEquals(0, run(new OSTaskRunner(), vim, TestCloud.serviceData("OpenStackTenant", "delete", "Tenant-Name", "tenant-a", "Tenant-Id", id), "job-tenant"));
		assertNull(TestCloud.client("admin").identity().tenants().get(id));
	}

	@Test
	public void networkAndSubnetAreCreatedInATenantMadeAfterTheFirstLogin() throws Exception {
		InvObject tenant = TestCloud.serviceData("OpenStackTenant", "create", "TenantTARGET", vim, "Tenant-Name", "tenant-n", "Enabled", true);
		// The tenant is made by the runner itself during the test; the network and subnet data
		// give only the project name tenant-n, which the runner must resolve to that new tenant.
		assertEquals(0, run(new OSTaskRunner(), vim, tenant, "job-tenant"));
		InvObject net = TestCloud.serviceData("OpenStackNetwork", "create", "Project", "tenant-n", "Network-Name", "net-n");
		assertEquals(0, run(new OSTaskRunner(), vim, net, "job-net"));
		InvObject subnet = TestCloud.serviceData("OpenStackSubnet", "create", "Project", "tenant-n", "Subnet-Name", "subnet-n",
				"Network-Id", net.readProperty("OpenStackNetwork.create_Network-Id"), "CIDR-Address", "10.7.0.0/24", "Enable-DHCP", true, "Attach-Subnet", false);
		assertEquals(0, run(new OSTaskRunner(), vim, subnet, "job-subnet"));
		// Subnet create writes back the name of the network it was given by id.
		assertEquals("net-n", subnet.readProperty("OpenStackSubnet.create_Network-Name"));
	}

	@Test
	public void networkAndPortAreCreatedAndDeleted() throws Exception {
		String networkId = net("net-p");
		Network network = os().networking().network().get(networkId);
		assertEquals("net-p", network.getName());
		// The new network belongs to project-p's tenant.
		assertEquals(project, network.getTenantId());

		InvObject port = TestCloud.serviceData("OpenStackPort", "create", "Project", "project-p", "Network-Id", networkId, "Port-Name", "port-p");
		assertEquals(0, run(new OSTaskRunner(), vim, port, "job-port"));
		String portId = (String) port.readProperty("OpenStackPort.create_Port-Id");
		assertEquals(networkId, os().networking().port().get(portId).getNetworkId());
		assertEquals("port-p", os().networking().port().get(portId).getName());

		// Deleting the network also removes the port on it, so both lookups return null.
		assertEquals(0, run(new OSTaskRunner(), vim, TestCloud.serviceData("OpenStackNetwork", "delete", "Project", "project-p", "Network-Id", networkId), "job-net"));
		assertNull(os().networking().network().get(networkId));
		assertNull(os().networking().port().get(portId));
	}

	@Test
	public void subnetAttachedToARouterSetsTheRouterGateway() throws Exception {
		String networkId = net("net-r");
		// Here the router and subnet are stored services deployed through the service manager
		// rather than run directly.
		IServiceMgr57 services = Factory.getInstance(IServiceMgr57.class);
		// Gateway-Provisioned false with an External-Gateway-Id set: deploying the router creates
		// it without a gateway, as the null gateway info below shows.
		AdaptiveServiceInvObject router = TestCloud.service("OpenStackRouter", "Project", "project-p", "Router-Name", "router-p",
				"Tenant-Id", project, "External-Gateway-Id", publicNet, "Gateway-Provisioned", false);
		services.deployService(router.getOID(), "job-router");
		String routerId = (String) router.getAttribute("Router-Id").getValue();
		assertNull(os().networking().router().get(routerId).getExternalGatewayInfo());

		AdaptiveServiceInvObject subnet = TestCloud.service("OpenStackSubnet", "Project", "project-p", "Subnet-Name", "subnet-r",
				"Network-Id", networkId, "CIDR-Address", "10.9.0.0", "Enable-DHCP", true, "Attach-Subnet", true, "Router-Id", routerId);
		((com.obviro.core.buscomp.datatransport.OWBCDTIpAddressAttr) subnet.getAttribute("CIDR-Address")).setSubnetValue("24");
		services.deployService(subnet.getOID(), "job-subnet");
		String subnetId = (String) subnet.getAttribute("Subnet-Id").getValue();
		assertEquals("10.9.0.0/24", os().networking().subnet().get(subnetId).getCidr());
		// With Attach-Subnet true, deploying the subnet adds a router interface port, recorded in
		// Port-Id, whose device is the router; the router then gets its gateway on the public
		// network and its service's Gateway-Provisioned turns true.
		String interfacePort = (String) subnet.getAttribute("Port-Id").getValue();
		assertEquals(routerId, os().networking().port().get(interfacePort).getDeviceId());
		Router updated = os().networking().router().get(routerId);
		assertEquals(publicNet, updated.getExternalGatewayInfo().getNetworkId());
		assertEquals(true, router.getAttribute("Gateway-Provisioned").getValue());

		// Deleting the subnet service removes both the subnet and its router interface port.
		assertTrue(services.deleteService(subnet.getOID(), "job-subnet"));
		assertNull(os().networking().subnet().get(subnetId));
		assertNull(os().networking().port().get(interfacePort));
	}

	@Test
	public void floatingIpAndSecurityGroupWithRuleAreCreatedAndDeleted() throws Exception {
		InvObject ip = TestCloud.serviceData("OpenStackFloatingIP", "create", "Project", "project-p");
		assertEquals(0, run(new OSTaskRunner(), vim, ip, "job-ip"));
		// The floating IP's id comes back under UUID, which the delete data also uses.
		String ipId = (String) ip.readProperty("OpenStackFloatingIP.create_UUID");
		assertNotNull(os().networking().floatingip().get(ipId));
		assertEquals(0, run(new OSTaskRunner(), vim, TestCloud.serviceData("OpenStackFloatingIP", "delete", "Project", "project-p", "UUID", ipId), "job-ip"));
		assertNull(os().networking().floatingip().get(ipId));

		InvObject group = TestCloud.serviceData("OpenStackSecurityGroup", "create", "Project", "project-p", "Group-Name", "web",
				"Group-Description", "web servers", "Tenant-Id", project);
		assertEquals(0, run(new OSTaskRunner(), vim, group, "job-group"));
		// The rule refers to its group by id; the runner writes the group's name, web, back into
		// Security-Group.
		String groupId = (String) group.readProperty("OpenStackSecurityGroup.create_Security-Group-Id");
		InvObject rule = TestCloud.serviceData("OpenStackSecurityGroupRule", "create", "Project", "project-p", "Security-Group-Id", groupId,
				"Direction", "ingress", "Ethertype", "IPv4", "Protocol", "tcp", "Port-Range-Min", 80, "Port-Range-Max", 80,
				"Remote-IP-Prefix", "0.0.0.0/0", "Tenant-Id", project);
		assertEquals(0, run(new OSTaskRunner(), vim, rule, "job-rule"));
		String ruleId = (String) rule.readProperty("OpenStackSecurityGroupRule.create_Rule-Id");
		assertEquals(Integer.valueOf(80), os().networking().securityrule().get(ruleId).getPortRangeMin());
		assertEquals("web", rule.readProperty("OpenStackSecurityGroupRule.create_Security-Group"));

		// The rule is deleted before its group.
		assertEquals(0, run(new OSTaskRunner(), vim, TestCloud.serviceData("OpenStackSecurityGroupRule", "delete", "Project", "project-p", "Rule-Id", ruleId), "job-rule"));
		assertEquals(0, run(new OSTaskRunner(), vim, TestCloud.serviceData("OpenStackSecurityGroup", "delete", "Project", "project-p", "Security-Group-Id", groupId), "job-group"));
		assertNull(os().networking().securitygroup().get(groupId));
	}

	@Test
	public void serverIsBootedResizedAndDeleted() throws Exception {
		String networkId = net("net-s");
		// Gives net-s a subnet and allocates a floating IP in project-p, which Assign-Floating-IP
		// true draws on.
		os().networking().subnet().create(Builders.subnet().networkId(networkId).cidr("10.8.0.0/24").ipVersion(IPVersionType.V4).build());
		os().compute().floatingIps().allocateIP("public");
		// Network-Id-List takes an OWSet of network ids.
		OWSet<String> networks = new OWSet<>(String.class);
		networks.add(networkId);
		InvObject data = TestCloud.serviceData("OpenStackServer", "create", "Project", "project-p", "Instance-Name", "vm-1", "Flavor-Id", "1",
				"Image-Id", image, "Network-Id-List", networks, "Availability-Zone", "nova", "Assign-Floating-IP", true,
				"Personality-Scripts", Arrays.asList("FILE-PATH:/etc/motd=CONTENTS:hello"));
		assertEquals(0, run(new OSTaskRunner(), vim, data, "job-server"));
		String serverId = (String) data.readProperty("OpenStackServer.create_Server-Id");
		assertEquals("active", data.readProperty("OpenStackServer.create_Server-Status"));
		String floating = (String) data.readProperty("OpenStackServer.create_Floating-IP-Address");
		// Finds the server's port by device id and the floating IP by the address the runner wrote
		// back; each loop keeps its last match. The floating IP must be bound to that port.
		Port port = null;
		for (Port p : os().networking().port().list()) {
			port = serverId.equals(p.getDeviceId()) ? p : port;
		}
		NetFloatingIP assigned = null;
		for (NetFloatingIP fip : os().networking().floatingip().list()) {
			assigned = fip.getFloatingIpAddress().equals(floating) ? fip : assigned;
		}
		assertNotNull("no floating IP " + floating, assigned);
		assertEquals(port.getId(), assigned.getPortId());

		// The update run with Flavor-Id 2 resizes the server, which stays active, and writes the
		// flavor's name, m1.small, back.
		data.storeProperty(PROVISIONED, "Provisioned");
		data.storeProperty("OpenStackServer.create_Flavor-Id", "2");
		assertEquals(0, run(new OSTaskRunner(), vim, data, "job-server"));
		Server server = os().compute().servers().get(serverId);
		assertEquals("2", server.getFlavorId());
		assertEquals("active", server.getVmState());
		assertEquals("m1.small", data.readProperty("OpenStackServer.create_Flavor"));

		IAdaptiveServiceMgr57 services = Factory.getInstance(IAdaptiveServiceMgr57.class);
		// After create, one indexed service carries the server port's Port-Id in any definition;
		// after the server delete, none does.
		assertEquals(1, services.indexQuery(null, "Port-Id", port.getId()).size());
		assertEquals(0, run(new OSTaskRunner(), vim, TestCloud.serviceData("OpenStackServer", "delete", "Project", "project-p", "Server-Id", serverId), "job-server"));
		assertNull(os().compute().servers().get(serverId));
		assertEquals(0, services.indexQuery(null, "Port-Id", port.getId()).size());
	}

	@Test
	public void refusedBootEndsTheTaskWithAJobLogError() throws Exception {
		// Flavor 999 makes the boot fail: the run returns 6, the last job log line starts with
		// ERROR OPENSTACK_SERVICE-4, and no server named vm-x is left.
		InvObject data = TestCloud.serviceData("OpenStackServer", "create", "Project", "project-p", "Instance-Name", "vm-x", "Flavor-Id", "999",
				"Image-Id", image, "Network-Id-List", null);
		assertEquals(6, run(new OSTaskRunner(), vim, data, "job-refused"));
		List<String> log = Jobs.getLog("job-refused");
		assertTrue(log.toString(), log.get(log.size() - 1).startsWith("ERROR OPENSTACK_SERVICE-4: "));
		for (Server server : os().compute().servers().list()) {
			assertFalse("vm-x".equals(server.getName()));
		}
	}

	@Test
	public void networkAndSubnetChangesReachTheControllerAndARefusedRouterUpdateFails() throws Exception {
		String networkId = net("net-u");
		// Create data carrying an existing Network-Id and marked Provisioned updates that
		// network's name and admin state instead of making a new one.
		InvObject net = TestCloud.serviceData("OpenStackNetwork", "create", "Project", "project-p", "Network-Id", networkId,
				"Network-Name", "net-u2", "Is-Admin-State-Up", false);
		net.storeProperty(PROVISIONED, "Provisioned");
		assertEquals(0, run(new OSTaskRunner(), vim, net, "job-net"));
		assertEquals("net-u2", os().networking().network().get(networkId).getName());
		assertFalse(os().networking().network().get(networkId).isAdminStateUp());

		InvObject subnet = TestCloud.serviceData("OpenStackSubnet", "create", "Project", "project-p", "Subnet-Name", "subnet-u",
				"Network-Id", networkId, "CIDR-Address", "10.10.0.0/24", "Enable-DHCP", true, "Attach-Subnet", false);
		assertEquals(0, run(new OSTaskRunner(), vim, subnet, "job-subnet"));
		// The same subnet data, marked Provisioned with a new name and DHCP off, updates the
		// subnet in place.
		subnet.storeProperty(PROVISIONED, "Provisioned");
		subnet.storeProperty("OpenStackSubnet.create_Subnet-Name", "subnet-u2");
		subnet.storeProperty("OpenStackSubnet.create_Enable-DHCP", false);
		assertEquals(0, run(new OSTaskRunner(), vim, subnet, "job-subnet"));
		Subnet updated = os().networking().subnet().get((String) subnet.readProperty("OpenStackSubnet.create_Subnet-Id"));
		assertEquals("subnet-u2", updated.getName());
		assertFalse(updated.isDHCPEnabled());

		InvObject router = TestCloud.serviceData("OpenStackRouter", "create", "Project", "project-p", "Router-Name", "router-u", "Tenant-Id", project);
		assertEquals(0, run(new OSTaskRunner(), vim, router, "job-router"));
		router.storeProperty(PROVISIONED, "Provisioned");
		// Setting the external gateway to net-u, an ordinary project network, is refused: the
		// update returns 6 and logs ERROR OPENSTACK_SERVICE-4.
		router.storeProperty("OpenStackRouter.create_External-Gateway-Id", networkId);
		assertEquals(6, run(new OSTaskRunner(), vim, router, "job-router-refused"));
		assertTrue(Jobs.getLog("job-router-refused").toString().contains("ERROR OPENSTACK_SERVICE-4: "));
	}

	@Test
	public void tenantGetsItsFloatingIpsWhenNoneExistYet() throws Exception {
		OSClient.OSClientV2 admin = TestCloud.client("admin");
		// Deletes every floating IP the admin can list, so the one IP tenant-f ends with must be
		// allocated by the runner.
		for (NetFloatingIP fip : admin.networking().floatingip().list()) {
			admin.networking().floatingip().delete(fip.getId());
		}
		InvObject data = TestCloud.serviceData("OpenStackTenant", "create", "TenantTARGET", vim, "Tenant-Name", "tenant-f",
				"Enabled", true, "Floating-IPs-Allocated", 1);
		assertEquals(0, run(new OSTaskRunner(), vim, data, "job-tenant-f"));
		assertEquals(1, TestCloud.client("tenant-f").compute().floatingIps().list().size());
	}

	@Test
	public void serverWithNoAddressIsCreated() throws Exception {
		TestCloud.tenant("project-e");
		// Network-Id-List is null; the server still boots to active in project-e.
		InvObject data = TestCloud.serviceData("OpenStackServer", "create", "Project", "project-e", "Instance-Name", "vm-e", "Flavor-Id", "1",
				"Image-Id", image, "Network-Id-List", null);
		assertEquals(0, run(new OSTaskRunner(), vim, data, "job-server-e"));
		assertEquals("active", data.readProperty("OpenStackServer.create_Server-Status"));
	}
}
