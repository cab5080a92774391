/*
 * Parses one fixed Heat template into domain objects and checks its description, raw contents,
 * parameters and outputs. Two edge cases follow: empty-bodied entries must be dropped, and the
 * validity check must refuse a template without its version line with a user error. The bootstrap
 * runs once before the tests.
 */
package com.obviro.openstack.heat.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obviro.common.exception.OWUserException;
import com.obviro.core.config.IBootstrapListener;
import com.obviro.openstack.config.BootstrapListener;
import com.obviro.openstack.heat.template.domain.HeatOutput;
import com.obviro.openstack.heat.template.domain.HeatParameter;
import com.obviro.openstack.heat.template.domain.HeatTemplate;

import org.junit.BeforeClass;
import org.junit.Test;

public class HeatTemplateTest {

	/**
	 * Holds three parameters in the order image, cpus, private_net, then one resource and one
	 * output. cpus carries a range constraint. private_net has a description starting with "$",
	 * and the parser is expected to keep it verbatim.
	 */
	static final String TEMPLATE = "heat_template_version: 2014-10-16\n"
			+ "description: One server on a private network\n"
			+ "parameters:\n"
			+ "  image:\n"
			+ "    type: string\n"
			+ "    description: Image to boot\n"
			+ "    default: cirros\n"
			+ "  cpus:\n"
			+ "    type: number\n"
			+ "    default: 2\n"
			+ "    constraints:\n"
			+ "      - range: { min: 1, max: 8 }\n"
			+ "        description: between one and eight\n"
			+ "  private_net:\n"
			+ "    type: string\n"
			+ "    description: $default-private-network\n"
			+ "resources:\n"
			+ "  server:\n"
			+ "    type: OS::Nova::Server\n"
			+ "    properties:\n"
			+ "      image: { get_param: image }\n"
			+ "      flavor: m1.tiny\n"
			+ "outputs:\n"
			+ "  server_ip:\n"
			+ "    description: The server's address\n"
			+ "    value: { get_attr: [server, first_address] }\n";

	@BeforeClass
	public static void boot() {
		new BootstrapListener().bootstrapPerformed(IBootstrapListener.BootstrapType.AppServer);
	}

	@Test
	public void parserFillsTheDomainObjects() {
		HeatTemplate template = HeatTemplateParser.getTemplate(TEMPLATE);
		assertEquals("One server on a private network", template.getDescription());
		// The parsed template keeps the exact input string, not a re-serialised form.
		assertEquals(TEMPLATE, template.getContents());

		assertEquals(3, template.getParameters().size());
		HeatParameter cpus = template.getParameters().get(1);
		assertEquals("cpus", cpus.getName());
		assertEquals("number", cpus.getType());
		// The numeric default 2 comes back as the string "2".
		assertEquals("2", cpus.getDefaultValue());
		assertEquals("$default-private-network", template.getParameters().get(2).getDescription());

		HeatOutput output = template.getOutputs().get(0);
		assertEquals("server_ip", output.getName());
		assertEquals("The server's address", output.getDescription());
	}

	@Test
	public void entriesWithAnEmptyBodyLeaveTheOthers() {
		// Inserts an empty "spare" entry as the first child of each section. private_net stays at
		// index 2, the resources stay at one and server_ip stays at index 0 only if those empty
		// entries are dropped rather than counted.
		HeatTemplate template = HeatTemplateParser.getTemplate(TEMPLATE.replace("parameters:\n", "parameters:\n  spare:\n")
				.replace("resources:\n", "resources:\n  spare:\n").replace("outputs:\n", "outputs:\n  spare:\n"));
		assertEquals("private_net", template.getParameters().get(2).getName());
		assertEquals(1, template.getResources().size());
		assertEquals("server_ip", template.getOutputs().get(0).getName());
	}

	@Test
	public void templateWithoutVersionIsRefused() {
		// Cuts everything up to and including the first newline, which removes the version line.
		// The expected message ends with the file name that assertRefused passes.
		assertRefused(TEMPLATE.substring(TEMPLATE.indexOf('\n') + 1), "OPENSTACK_HEAT-11: server.yaml");
	}

	private static void assertRefused(String contents, String message) {
		try {
			// "server.yaml" is the file name passed in, which is why it appears in the expected
			// message.
			new HeatTemplateUtility().isValidHeatTemplate("server.yaml", contents);
			fail("accepted");
		} catch (OWUserException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
