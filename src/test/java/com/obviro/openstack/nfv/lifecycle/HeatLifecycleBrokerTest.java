/*
 * Runs the Heat broker, looked up by the name "openstack", against a test cloud and a template
 * written to a temp file at setup. The tests cover four things: schema generation from the
 * template's parameters and outputs, refusal of a version outside the accepted list, reading
 * template text through a property-substituted path or a URL, and a full INSTANTIATE and TERMINATE
 * of a stack. The project network net-h is the value that the private_net parameter must be filled
 * with.
 */
package com.obviro.openstack.nfv.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.nfv.lifecycle.api.VnfLifecycleEvent;
import com.obviro.nfv.lifecycle.interfaces.ILifecyclePluginProvider;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.rci.inventory.base.AttributeProperty;
import com.obviro.redcell.rci.inventory.base.EntityType;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;
import com.obviro.rest.nfv.api.lifecycle.LifecycleTask;
import com.obviro.rest.nfv.api.lifecycle.builders.LifecycleTaskBuilder;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.rest.nfv.api.record.VnfRecord;
import com.obviro.rest.nfv.api.record.builders.VnfRecordBuilder;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.heat.Stack;
import org.openstack4j.model.network.Network;

public class HeatLifecycleBrokerTest {
	/**
	 * Three parameters, one server and one output. private_net has no default, and its description
	 * is the "$default-private-network" marker. The schema test expects its attribute to be
	 * hidden, and the stack test expects it to be filled with the project network id.
	 */
	public static final String TEMPLATE = "heat_template_version: 2015-04-30\n"
			+ "description: A server on the project's network\n"
			+ "parameters:\n"
			+ "  image:\n"
			+ "    type: string\n"
			+ "    description: Image of the server\n"
			+ "    default: cirros\n"
			+ "  server_name:\n"
			+ "    type: string\n"
			+ "    default: web\n"
			+ "  private_net:\n"
			+ "    type: string\n"
			+ "    description: $default-private-network\n"
			+ "resources:\n"
			+ "  server:\n"
			+ "    type: OS::Nova::Server\n"
			+ "    properties:\n"
			+ "      name: { get_param: server_name }\n"
			+ "      image: { get_param: image }\n"
			+ "      flavor: m1.tiny\n"
			+ "      networks:\n"
			+ "        - network: { get_param: private_net }\n"
			+ "outputs:\n"
			+ "  server_ip:\n"
			+ "    description: The server's address\n"
			+ "    value: { get_attr: [server, first_address] }\n";

	static VIM vim;
	static ILifecyclePluginProvider<VnfLifecycleEvent> broker;
	static File template;
	static Network network;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void cloud() throws Exception {
		vim = TestCloud.start();
		TestCloud.image("cirros");
		TestCloud.tenant("project-h");
		network = TestCloud.network("project-h", "net-h", "10.2.0.0/24");
		// The unchecked cast gives the provider the VnfLifecycleEvent type used by execute.
		broker = Factory.getNamedInstance(ILifecyclePluginProvider.class, "openstack");
		template = write("server.yaml", TEMPLATE);
	}

	static File write(String name, String contents) throws Exception {
		// Each call makes a new temp directory, so files with the same name do not overwrite one
		// another.
		File file = new File(Files.createTempDirectory("heat").toFile(), name);
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		file.deleteOnExit();
		return file;
	}

	static LifecycleTask task(String name, String url) {
		return new LifecycleTaskBuilder().name(name).taskUrl(url).build();
	}

	@Test
	public void schemaHasAnAttributePerParameterHiddenOutputsAndAUniqueLabel() throws Exception {
		EntityType schema = (EntityType) broker.generateSchema(task("web", template.getPath()), false);
		// Attribute names are the definition name plus "_" plus the template name with underscores
		// turned to hyphens. For example, server_name becomes <definition>_server-name.
		String prefix = schema.getDefinitionName() + "_";
		// A generated schema is already saved: it has an oid and is not new.
		assertTrue(schema.getOID() != null && !schema.isNew());
		assertEquals("web", schema.getLabel());
		assertEquals("cirros", schema.getAttributeDefinition(prefix + "image").getDefaultValue());
		assertTrue(!schema.getAttributeDefinition(prefix + "image").isProperty(AttributeProperty.HIDDEN));
		// private-net is hidden even though it is a parameter. Outputs such as server-ip, and the
		// added stack-id, are hidden too.
		assertTrue(schema.getAttributeDefinition(prefix + "private-net").isProperty(AttributeProperty.HIDDEN));
		assertTrue(schema.getAttributeDefinition(prefix + "server-ip").isProperty(AttributeProperty.HIDDEN));
		assertTrue(schema.getAttributeDefinition(prefix + "stack-id").isProperty(AttributeProperty.HIDDEN));

		// The same task name a second time gives the label "web-1", so labels stay unique.
		EntityType second = (EntityType) broker.generateSchema(task("web", template.getPath()), false);
		assertEquals("web-1", second.getLabel());

		// When the task carries a schemaId, generateSchema(false) returns that same schema object.
		// With true, it rebuilds the schema from the task's current template under the same oid.
		LifecycleTask existing = new LifecycleTaskBuilder().name("web").taskUrl(template.getPath()).schemaId(schema.getOID()).build();
		assertSame(schema, broker.generateSchema(existing, false));
		// Renaming server_name to host_name shows the reload drops attributes the template no
		// longer has.
		existing.toBuilder().taskUrl(write("other.yaml", TEMPLATE.replace("server_name", "host_name")).getPath());
		EntityType reloaded = (EntityType) broker.generateSchema(existing, true);
		assertEquals(schema.getOID(), reloaded.getOID());
		assertNotNull(reloaded.getAttributeDefinition(prefix + "host-name"));
		assertTrue(reloaded.getAttributeDefinition(prefix + "server-name") == null);
	}

	@Test
	public void unlistedTemplateVersionIsRefused() throws Exception {
		// The message is code 12 followed by the path, "|" and the refused version.
		File old = write("old.yaml", TEMPLATE.replace("2015-04-30", "2010-01-01"));
		try {
			broker.generateSchema(task("old", old.getPath()), false);
			fail("generated");
		} catch (OWUserException e) {
			assertEquals("OPENSTACK_HEAT-12: " + old.getPath() + "|2010-01-01", e.getMessage());
		}
	}

	@Test
	public void taskContentIsTheTemplateFoundThroughAProperty() throws Exception {
		// "${heat.templates}" is replaced by this system property, and the file text comes back
		// unchanged.
		System.setProperty("heat.templates", template.getParent());
		assertEquals(TEMPLATE, broker.getTaskContent(task("web", "${heat.templates}/server.yaml")));
	}

	@Test
	public void unreadableTemplateIsAnError() throws Exception {
		try {
			// An unset property leaves the path unresolved. The error is code 13 with the URL
			// exactly as given.
			broker.getTaskContent(task("web", "${heat.unset}/server.yaml"));
			fail("read");
		} catch (OWUserException e) {
			assertEquals("OPENSTACK_HEAT-13: ${heat.unset}/server.yaml", e.getMessage());
		}
		// The closed port gives an address with no listener. The ConnectException reaches the
		// caller unwrapped.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		try {
			broker.getTaskContent(task("web", "http://127.0.0.1:" + socket.getLocalPort() + "/server.yaml"));
			fail("read");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void stackIsCreatedWithOutputsWrittenBackAndThenTerminated() throws Exception {
		LifecycleTask task = task("web", template.getPath());
		EntityType schema = (EntityType) broker.generateSchema(task, false);
		// Every schema attribute is first stored as null, then only the server name is set, to
		// web-7.
		InvObject data = new InvObject(schema.getDefinitionName());
		for (String name : schema.getAttributeNames()) {
			data.storeProperty(name, null);
		}
		String prefix = schema.getDefinitionName() + "_";
		data.storeProperty(prefix + "server-name", "web-7");
		VnfRecord vnf = new VnfRecordBuilder().oid("vnf-h").name("web vnf").namespace("project-h").build();

		// INSTANTIATE creates the stack and writes stack-id, private-net and server-ip back into
		// data.
		assertTrue(broker.execute(new VnfLifecycleEvent("job-heat", vim, vnf, LifecycleEventType.INSTANTIATE, task, data)));
		String stackId = (String) data.readProperty(prefix + "stack-id");
		Stack stack = TestCloud.client("project-h").heat().stacks().list().get(0);
		assertEquals(stackId, stack.getId());
		// The stack name starts with the VNF name, with its space turned to "_", followed by "-".
		// For example, "web vnf" gives "web_vnf-…".
		assertTrue(stack.getName().startsWith("web_vnf-"));
		assertEquals(network.getId(), data.readProperty(prefix + "private-net"));
		Server server = null;
		for (Server s : TestCloud.client("project-h").compute().servers().list()) {
			server = "web-7".equals(s.getName()) ? s : server;
		}
		// server-ip must equal the server's first address on net-h, which is the template's
		// first_address output.
		assertEquals(server.getAddresses().getAddresses("net-h").get(0).getAddr(), data.readProperty(prefix + "server-ip"));

		// TERMINATE deletes the stack and its server. A second TERMINATE has nothing to delete and
		// returns false.
		assertTrue(broker.execute(new VnfLifecycleEvent("job-heat", vim, vnf, LifecycleEventType.TERMINATE, task, data)));
		assertTrue(TestCloud.client("project-h").heat().stacks().list().isEmpty());
		assertTrue(TestCloud.client("project-h").compute().servers().get(server.getId()) == null);
		assertTrue(!broker.execute(new VnfLifecycleEvent("job-heat", vim, vnf, LifecycleEventType.TERMINATE, task, data)));
	}
}
