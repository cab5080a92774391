/*
 * Runs the work-order brokers against a test cloud and checks the attribute values, valid values
 * and properties they leave on a work order. The class-level setup starts the cloud, adds a cirros
 * image, creates the tenant "project-w" and a network named net-w in it, and keeps the cloud's oid
 * and the tenant's id in static fields. Each test builds a ServiceWorkOrder through workOrder that
 * carries only the attributes its broker reads or writes. It then fills in inputs, calls one
 * broker step, and asserts on the result.
 */
package com.obviro.openstack.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.core.buscomp.datatransport.OWBCDTIpAddressAttr;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.openstack.TestCloud;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.workorder.api.ServiceWorkOrder;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.model.network.SecurityGroup;

public class BrokersTest {
	/**
	 * The oid from TestCloud.start(), given to the brokers as TenantTARGET or OS-Controller so
	 * they work against this cloud.
	 */
	static String vim;
	/**
	 * The id of project-w, used to pick out the default security group that belongs to that
	 * tenant.
	 */
	static String project;

	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start().getOid();
		TestCloud.image("cirros");
		project = TestCloud.tenant("project-w").getId();
		TestCloud.client("project-w").networking().network().create(Builders.network().name("net-w").adminStateUp(true).build());
	}

	/**
	 * CIDR-Address gets an IP address attribute, whose value becomes "address/subnet" once a
	 * subnet value is set. Every other name gets a plain attribute.
	 */
	static ServiceWorkOrder workOrder(String... names) {
		ServiceWorkOrder workOrder = new ServiceWorkOrder();
		for (String name : names) {
			workOrder.addAttribute(name.equals("CIDR-Address") ? new OWBCDTIpAddressAttr(name) : new OWBCDTAttribute(name));
		}
		return workOrder;
	}

	@Test
	public void serverBrokerOffersTheControllersChoices() {
		ServiceWorkOrder order = workOrder("Tenant", "Server-Id", "TenantTARGET", "Tenant-Name", "Image", "Flavor", "Availability-Zone", "Selected-Networks");
		// Set beforehand so that the null check after initialize shows initialize clears it.
		order.setDataValue("Server-Id", "old");
		ServerBroker broker = new ServerBroker();
		broker.initialize(order);
		assertTrue(order.getInvAttribute("Tenant").isAttributeProperty(OWBCDTAttrProp.AFFECTS_EDITS));
		assertNull(order.getDataValue("Server-Id"));

		// These two inputs name the cloud and tenant whose images, flavours, zones and networks
		// runThroughEdits turns into valid values.
		order.setDataValue("TenantTARGET", vim);
		order.setDataValue("Tenant-Name", "project-w");
		broker.runThroughEdits(order);
		assertEquals(Collections.singleton("cirros"), order.getInvAttribute("Image").getValidValues());
		assertEquals(4, order.getInvAttribute("Flavor").getValidValues().size());
		assertEquals(Collections.singleton("compute-1"), order.getInvAttribute("Availability-Zone").getValidValues());
		assertEquals(2, order.getInvAttribute("Selected-Networks").getValidValues().size());
		assertTrue(order.getInvAttribute("Selected-Networks").isAttributeProperty(OWBCDTAttrProp.MANDATORY));
	}

	@Test
	public void tenantBrokerResetsTheIdsOfANewTenant() {
		ServiceWorkOrder order = workOrder("Tenant-ID", "Tenant-Service-ID", "Default-Security-Group-Id", "Default-Security-Group-Service", "CIDR-Address");
		order.setDataValue("Tenant-ID", "t-1");
		order.setDataValue("CIDR-Address", "10.5.0.0");
		new TenantBroker().initialize(order);
		assertNull(order.getDataValue("Tenant-ID"));
		assertEquals("10.5.0.0/24", order.getDataValue("CIDR-Address"));
	}

	@Test
	public void ruleBrokerFindsTheDefaultGroupAndItsService() {
		SecurityGroup group = null;
		// Keeps the last group named default whose tenant is project-w. If none matches, group
		// stays null and the next statement fails with a NullPointerException.
		for (SecurityGroup g : TestCloud.client("project-w").networking().securitygroup().list()) {
			group = "default".equals(g.getName()) && project.equals(g.getTenantId()) ? g : group;
		}
		// Registers a security group service keyed by the group's id, which the broker is expected
		// to find and report as Default-Security-Group-Service.
		AdaptiveServiceInvObject service = TestCloud.service("OpenStackSecurityGroup", "Security-Group-Id", group.getId());
		ServiceWorkOrder order = workOrder("OS-Controller", "Tenant-Name", "Default-Security-Group-Id", "Default-Security-Group-Service");
		order.setDataValue("OS-Controller", vim);
		order.setDataValue("Tenant-Name", "project-w");
		assertTrue(new RuleInstructionBroker().preExecute(order, "job-rule"));
		assertEquals(group.getId(), order.getDataValue("Default-Security-Group-Id"));
		assertEquals(service.getOID(), order.getDataValue("Default-Security-Group-Service"));
	}
}
