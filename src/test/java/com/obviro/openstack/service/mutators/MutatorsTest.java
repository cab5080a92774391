/*
 * Exercises the OpenStack service mutators against a test cloud by building an inventory service
 * object, setting its attributes, calling one mutator hook (initialize, runThroughEdits, save,
 * preDeploy or isMembershipAvailable) and checking the attributes, valid values or indexed
 * services that result. The class setup builds one project, project-m, with a network, a router, a
 * floating IP and the cirros image, and keeps their ids in static fields for the tests to compare
 * against. Saves that create further services are checked through count, which queries the service
 * index. Because all tests share that cloud, counts such as the security groups of project-m
 * depend on what setup created.
 */
package com.obviro.openstack.service.mutators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.service.adaptive.api.IAdaptiveServiceMgr57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.redcell.service.api.ServiceProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.network.Network;

public class MutatorsTest {
	/**
	 * OID of the started test cloud controller; every new service in these tests is bound to it.
	 */
	static String vim;
	static String project;
	static Network network;
	/**
	 * Id of the first network the admin client lists, used as the external network named public.
	 */
	static String publicNet;
	static IAdaptiveServiceMgr57 services;

	/**
	 * Runs once before all tests. The tenant is made before the project-m client is used, because
	 * the router and the floating IP are created inside that project.
	 */
	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start().getOid();
		TestCloud.image("cirros");
		publicNet = TestCloud.client("admin").networking().network().list().get(0).getId();
		project = TestCloud.tenant("project-m").getId();
		network = TestCloud.network("project-m", "net-m", "10.7.0.0/24");
		OSClient.OSClientV2 os = TestCloud.client("project-m");
		// router-m is the only router in project-m, so subnet edits must offer exactly this one.
		os.networking().router().create(Builders.router().name("router-m").adminStateUp(true).build());
		// Allocates one floating IP in project-m from the pool named public; the deploy-mode
		// tenant save later expects to discover exactly one.
		os.compute().floatingIps().allocateIP("public");
		services = Factory.getInstance(IAdaptiveServiceMgr57.class);
	}

	/**
	 * Builds a service object of the named definition on the test controller, without the
	 * attribute values TestCloud.service would set.
	 */
	static AdaptiveServiceInvObject newService(String definition) {
		return new AdaptiveServiceInvObject(ServiceDefinitionMgr.getDefinitionOID(definition), vim);
	}

	/**
	 * Number of indexed services of one definition whose attribute equals value, for example the
	 * security groups whose Project is project-m; 0 when none match.
	 */
	static int count(String definition, String attribute, Object value) throws Exception {
		return services.indexQuery(ServiceDefinitionMgr.getDefinitionOID(definition), attribute, value).size();
	}

	@Test
	public void newServicesGetTemporaryIds() {
		// Each row holds a definition name, its id attribute and the mutator for it; the loop
		// casts the third entry to MutatorAdapter, so every mutator listed here must be one.
		Object[][] cases = {{"OpenStackTenant", "Tenant-Id", new TenantMutator()}, {"OpenStackServer", "Server-Id", new ServerMutator()},
				{"OpenStackNetwork", "Network-Id", new NetworkMutator()}, {"OpenStackSubnet", "Subnet-Id", new SubnetMutator()},
				{"OpenStackRouter", "Router-Id", new RouterMutator()}, {"OpenStackPort", "Port-Id", new PortMutator()},
				{"OpenStackSecurityGroup", "Security-Group-Id", new SecurityGroupMutator()},
				{"OpenStackSecurityGroupRule", "Rule-Id", new SecurityRuleMutator()}};
		for (Object[] c : cases) {
			AdaptiveServiceInvObject service = newService((String) c[0]);
			((MutatorAdapter) c[2]).initialize(service);
			// A fresh service's id attribute must start with TEMP-ID-; the definition name is the
			// failure message, so a failing row names itself.
			assertTrue(c[0].toString(), service.getAttribute((String) c[1]).getValueAsString().startsWith("TEMP-ID-"));
		}
		// A service that already has an id keeps it: initialize must leave n-1 in place rather
		// than replace it with a temporary id.
		AdaptiveServiceInvObject saved = TestCloud.service("OpenStackNetwork", "Network-Id", "n-1");
		new NetworkMutator().initialize(saved);
		assertEquals("n-1", saved.getAttribute("Network-Id").getValue());
	}

	@Test
	public void tenantSaveInDeployModeDiscoversItsGroupsRulesAndFloatingIps() throws Exception {
		AdaptiveServiceInvObject tenant = TestCloud.service("OpenStackTenant", "Tenant-Name", "project-m", "Tenant-Id", project);
		// Without deploy mode, save does no discovery, so no security group is indexed for
		// project-m yet.
		new TenantMutator().save(null, tenant);
		assertEquals(0, count("OpenStackSecurityGroup", "Project", "project-m"));

		// In deploy mode the same save discovers what already exists in the project: one security
		// group, four rules and the one floating IP allocated in setup, and marks the tenant with
		// Resources-Discovered true.
		tenant.setServiceProperty(ServiceProperty.DEPLOY_MODE, true);
		new TenantMutator().save(null, tenant);
		assertEquals("true", tenant.getAttribute("Resources-Discovered").getValueAsString());
		assertEquals(1, count("OpenStackSecurityGroup", "Project", "project-m"));
		assertEquals(4, count("OpenStackSecurityGroupRule", "Project", "project-m"));
		assertEquals(1, count("OpenStackFloatingIP", "Project", "project-m"));
	}

	@Test
	public void serverEditsOfferTheControllersImagesFlavorsAndNetworks() {
		// runThroughEdits reads the controller to fill valid values and resolves chosen names to
		// ids: m1.small becomes flavor id 2 and net-m becomes the id of the network made in setup.
		AdaptiveServiceInvObject server = newService("OpenStackServer");
		server.getAttribute("Project").setValue("project-m");
		server.getAttribute("Tenant-Id").setValue(project);
		server.getAttribute("Image").setValue("cirros");
		server.getAttribute("Flavor").setValue("m1.small");
		server.getAttribute("Selected-Networks").setValue(Arrays.asList("net-m"));
		new ServerMutator().runThroughEdits(server);
		// Only cirros is registered, so it is the single valid image.
		assertEquals(Collections.singleton("cirros"), server.getAttribute("Image").getValidValues());
		assertTrue(server.getAttribute("Flavor").getValidValues().contains("m1.large"));
		// Valid networks are the project's own net-m plus the external public network, and the
		// edit makes the selection mandatory.
		assertEquals(new HashSet<>(Arrays.asList("net-m", "public")), server.getAttribute("Selected-Networks").getValidValues());
		assertTrue(server.getAttribute("Selected-Networks").isAttributeProperty(OWBCDTAttrProp.MANDATORY));
		assertEquals("2", server.getAttribute("Flavor-Id").getValue());
		assertEquals(Arrays.asList(network.getId()), server.getAttribute("Network-Id-List").getValue());
	}

	@Test
	public void serverCollectsItsPersonalitiesBeforeDeployAndLocksMembershipOnceActive() {
		// The file path is given with a trailing space; the exact match on Personality-Scripts
		// below shows it comes out trimmed.
		AdaptiveServiceInvObject personality = TestCloud.service("OpenStackServerPersonality", "File-Path", "/etc/motd ");
		// Saving a personality that has only File-Path set fills Contents with generated text
		// naming that path.
		new PersonalityMutator().save(null, personality);
		String contents = (String) personality.getAttribute("Contents").getValue();
		assertTrue(contents, contents.contains("written by OpenStack Services to /etc/motd"));

		AdaptiveServiceInvObject server = TestCloud.service("OpenStackServer", "Server-Status", "building");
		server.addServiceMember("Personality", personality.getOID());
		// preDeploy returns true and turns each member personality into a
		// FILE-PATH:<path>=CONTENTS:<text> entry in Personality-Scripts.
		assertTrue(new ServerMutator().preDeploy(server, "job"));
		assertEquals(Arrays.asList("FILE-PATH:/etc/motd=CONTENTS:" + contents), server.getAttribute("Personality-Scripts").getValue());
		// Members may be added while the server is building, but not once Server-Status is active.
		assertTrue(new ServerMutator().isMembershipAvailable(server, "Personality"));
		server.getAttribute("Server-Status").setValue("active");
		assertFalse(new ServerMutator().isMembershipAvailable(server, "Personality"));
	}

	@Test
	public void newServerWithNoStatusYetTakesMembers() {
		// A new server has no Server-Status yet and still accepts members.
		assertTrue(new ServerMutator().isMembershipAvailable(newService("OpenStackServer"), "Personality"));
	}

	@Test
	public void subnetEditsOfferTheProjectsRouters() {
		AdaptiveServiceInvObject subnet = newService("OpenStackSubnet");
		subnet.getAttribute("CIDR-Address").setValue("10.6.0.0");
		new SubnetMutator().initialize(subnet);
		assertEquals("10.6.0.0/24", subnet.getAttribute("CIDR-Address").getValue());
		subnet.getAttribute("Project").setValue("project-m");
		subnet.getAttribute("Tenant-Id").setValue(project);
		subnet.getAttribute("Router").setValue("router-m");
		// Edits offer the project's routers as valid values, router-m being the only one, and
		// resolve the chosen name into Router-Id.
		new SubnetMutator().runThroughEdits(subnet);
		assertEquals(Collections.singleton("router-m"), subnet.getAttribute("Router").getValidValues());
		// Setup made one router in project-m, so the first listed is router-m.
		String routerId = TestCloud.client("project-m").networking().router().list().get(0).getId();
		assertEquals(routerId, subnet.getAttribute("Router-Id").getValue());
	}

	@Test
	public void routerEditsOfferTheExternalGatewayAndSaveLinksItsNetworkService() {
		// Stores a network service for the public network so that the router save has a service to
		// link as its gateway network.
		AdaptiveServiceInvObject publicService = TestCloud.service("OpenStackNetwork", "Network-Id", publicNet);
		AdaptiveServiceInvObject router = newService("OpenStackRouter");
		router.getAttribute("Project").setValue("project-m");
		router.getAttribute("Tenant-Id").setValue(project);
		// With no gateway chosen, edits offer the single external network, pick it as the value
		// and fill its id.
		new RouterMutator().runThroughEdits(router);
		assertEquals(Collections.singleton("public"), router.getAttribute("External-Gateway").getValidValues());
		assertEquals("public", router.getAttribute("External-Gateway").getValue());
		assertEquals(publicNet, router.getAttribute("External-Gateway-Id").getValue());

		OWBCDTAttribute gatewayNetwork = router.getAttribute("Gateway-Network");
		// Gateway-Network is marked not writeable before the save; the save is still expected to
		// set it to the public network service's OID.
		gatewayNetwork.setAttributeProperty(OWBCDTAttrProp.NOT_WRITEABLE, true);
		new RouterMutator().save(null, router);
		assertEquals(publicService.getOID(), gatewayNetwork.getValue());
	}

	@Test
	public void portSaveLinksItsDeviceAndGroupSaveTakesTheParentTenant() {
		// Save resolves Device-Id server-7 to the stored server with that Server-Id, links its OID
		// as Device and makes Device not writeable.
		AdaptiveServiceInvObject server = TestCloud.service("OpenStackServer", "Server-Id", "server-7");
		AdaptiveServiceInvObject port = TestCloud.service("OpenStackPort", "Device-Id", "server-7");
		new PortMutator().save(null, port);
		assertEquals(server.getOID(), port.getAttribute("Device").getValue());
		assertTrue(port.getAttribute("Device").isAttributeProperty(OWBCDTAttrProp.NOT_WRITEABLE));

		AdaptiveServiceInvObject tenant = TestCloud.service("OpenStackTenant", "Tenant-Id", project);
		AdaptiveServiceInvObject group = newService("OpenStackSecurityGroup");
		// The group has no Tenant-Id of its own; save copies it from the parent tenant service.
		group.setParentService(tenant.getOID());
		new SecurityGroupMutator().save(null, group);
		assertEquals(project, group.getAttribute("Tenant-Id").getValue());
	}

	@Test
	public void serverEditsFollowAChangedFlavorAndNetworks() {
		AdaptiveServiceInvObject server = newService("OpenStackServer");
		server.getAttribute("Project").setValue("project-m");
		server.getAttribute("Tenant-Id").setValue(project);
		server.getAttribute("Flavor").setValue("m1.small");
		// One mutator instance runs edits twice; the second run must follow the changed flavor
		// (m1.large to id 4) and the newly selected networks instead of keeping values from the
		// first run.
		ServerMutator mutator = new ServerMutator();
		mutator.runThroughEdits(server);
		server.getAttribute("Flavor").setValue("m1.large");
		server.getAttribute("Selected-Networks").setValue(Arrays.asList("net-m"));
		mutator.runThroughEdits(server);
		assertEquals("4", server.getAttribute("Flavor-Id").getValue());
		assertEquals(Arrays.asList(network.getId()), server.getAttribute("Network-Id-List").getValue());
	}

	@Test
	public void existingRouterKeepsItsGatewayAmongSeveralExternalNetworks() {
		OSClient.OSClientV2 admin = TestCloud.client("admin");
		// A second external network gives two gateway choices; the finally block deletes it so
		// later router edits do not see it.
		Network other = admin.networking().network().create(Builders.network().name("public-2").isRouterExternal(true).build());
		try {
			// An existing router whose External-Gateway-Id already names public-2 keeps that
			// gateway, with the name filled from the id, instead of moving to another external
			// network.
			AdaptiveServiceInvObject router = TestCloud.service("OpenStackRouter", "Project", "project-g",
					"Tenant-Id", TestCloud.tenant("project-g").getId(), "External-Gateway-Id", other.getId());
			new RouterMutator().runThroughEdits(router);
			assertEquals("public-2", router.getAttribute("External-Gateway").getValue());
			assertEquals(other.getId(), router.getAttribute("External-Gateway-Id").getValue());
		} finally {
			admin.networking().network().delete(other.getId());
		}
	}

	@Test
	public void tenantSaveThatCannotDiscoverIsRetriedOnTheNextSave() throws Exception {
		// project-late does not exist yet, so the first deploy-mode save cannot discover anything
		// and leaves Resources-Discovered false.
		AdaptiveServiceInvObject tenant = TestCloud.service("OpenStackTenant", "Tenant-Name", "project-late");
		tenant.setServiceProperty(ServiceProperty.DEPLOY_MODE, true);
		new TenantMutator().save(null, tenant);
		assertEquals("false", tenant.getAttribute("Resources-Discovered").getValueAsString());
		// Once the project exists, the next save tries discovery again and indexes its security
		// group.
		TestCloud.tenant("project-late");
		new TenantMutator().save(null, tenant);
		assertEquals(1, count("OpenStackSecurityGroup", "Project", "project-late"));
	}
}
