package com.obviro.openstack;

import com.obviro.common.binder.Factory;
import com.obviro.core.config.IBootstrapListener;
import com.obviro.nfv.record.interfaces.IVimInstanceManager;
import com.obviro.nfv.record.interfaces.VimInstanceManager;
import com.obviro.openstack.config.BootstrapListener;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.redcell.rci.task.Task;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.rest.nfv.api.record.builders.VIMBuilder;

import java.io.ByteArrayInputStream;

import openstack.standin.StandInController;

import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.types.Facing;
import org.openstack4j.model.common.Payloads;
import org.openstack4j.model.image.ContainerFormat;
import org.openstack4j.model.image.DiskFormat;
import org.openstack4j.model.image.Image;
import org.openstack4j.model.network.IPVersionType;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.identity.v2.Role;
import org.openstack4j.model.identity.v2.Tenant;
import org.openstack4j.openstack.OSFactory;

/** A stand-in controller on a free loopback port, the plug-in booted as on an application server, and a VIM record for it. */
public final class TestCloud {
	public static final String PASSWORD = "secret";

	public static StandInController controller;
	public static VIM vim;

	private TestCloud() {
	}

	/**
	 * Starts the controller, boots the plug-in and registers one VIM for it. Test classes read the
	 * static controller and vim fields, so they call this first.
	 */
	public static VIM start() {
		// The controller has to run before register, which reads its auth URL. Port 0 lets the
		// controller pick its own port, which getPort then reports.
		controller = new StandInController(0, PASSWORD).start();
		new BootstrapListener().bootstrapPerformed(IBootstrapListener.BootstrapType.AppServer);
		// The oid carries the port, so each start registers its own record. For example, port
		// 35357 gives "vim-35357".
		vim = register("vim-" + controller.getPort(), PASSWORD);
		return vim;
	}

	/**
	 * Registers an OpenStack VIM on the current controller, always as user "admin". The oid is
	 * also used as the uuid and the name, so getName equals getOid.
	 */
	public static VIM register(String oid, String password) {
		VIM record = new VIMBuilder().oid(oid).uuid(oid).name(oid).type("openstack")
				.url(controller.getAuthUrl()).user("admin").password(password).build();
		((VimInstanceManager) Factory.getInstance(IVimInstanceManager.class)).add(record);
		return record;
	}

	/** The test's own client, as admin in the project; openstack4j makes it the thread's session. */
	public static OSClient.OSClientV2 client(String project) {
		// The token in the returned client's access is the one the metering posts send as
		// X-Auth-Token.
		return OSFactory.builderV2().endpoint(controller.getAuthUrl()).credentials("admin", PASSWORD)
				.tenantName(project).perspective(Facing.PUBLIC).authenticate();
	}

	/** Task user data: the values under the names prefix + key. */
	public static InvObject userData(String prefix, Object... keysAndValues) {
		InvObject data = new InvObject("RC-TaskUserData");
		// The arguments are key/value pairs at even/odd positions. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key. For example, userData("os.", "name",
		// "vm") stores "os.name" = "vm".
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.storeProperty(prefix + keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}

	/** Provisioning task user data: every attribute of the definition as "<definition>.<operation>_<key>", these set. */
	public static InvObject serviceData(String definition, String operation, Object... keysAndValues) {
		InvObject data = new InvObject("RC-TaskUserData");
		// Every attribute is stored first with null, so the task data holds each key even when the
		// caller sets none. ":ip" is dropped from the key, so "Address:ip" becomes
		// "<definition>.<operation>_Address".
		for (String key : ServiceDefinitionMgr.getDefinitionProxy(ServiceDefinitionMgr.getDefinitionOID(definition)).getAttributes()) {
			data.storeProperty(definition + "." + operation + "_" + key.replace(":ip", ""), null);
		}
		// These keys are stored as given, with no prefix. They overwrite the nulls above when
		// callers pass the full "<definition>.<operation>_<key>" names.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.storeProperty((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}

	/** Runs a task runner the way the host does, on a task with this target and user data. */
	public static int run(RunnableTaskAdapter runner, String target, InvObject userData, String jobId) throws Exception {
		// Returns the runner's own result code unchanged.
		return runner.execute(new Task(null, target, userData), jobId, null);
	}

	/** A saved service of the definition under the VIM, with these attribute values. */
	public static AdaptiveServiceInvObject service(String definition, Object... keysAndValues) {
		// Needs start to have run, because the service is placed under vim's oid.
		AdaptiveServiceInvObject service = new AdaptiveServiceInvObject(ServiceDefinitionMgr.getDefinitionOID(definition), vim.getOid());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			service.getAttribute((String) keysAndValues[i]).setValue(keysAndValues[i + 1]);
		}
		return Inventory.save(service);
	}

	/** An active image, uploaded with the test's own calls. */
	public static Image image(String name) {
		OSClient.OSClientV2 admin = client("admin");
		// Reserving creates the image with no data. The upload then sends the name's bytes as the
		// content, with bare and qcow2 formats.
		Image image = admin.images().reserve(Builders.image().name(name).isPublic(true).build());
		return admin.images().upload(image.getId(), Payloads.create(new ByteArrayInputStream(name.getBytes())),
				image.toBuilder().containerFormat(ContainerFormat.BARE).diskFormat(DiskFormat.QCOW2).build());
	}

	/** A network of the project with one IPv4 subnet, made with the test's own calls. */
	public static Network network(String project, String name, String cidr) {
		OSClient.OSClientV2 os = client(project);
		Network network = os.networking().network().create(Builders.network().name(name).adminStateUp(true).build());
		os.networking().subnet().create(Builders.subnet().networkId(network.getId()).cidr(cidr).ipVersion(IPVersionType.V4).build());
		// The network is fetched again after the subnet is made, so the returned object lists that
		// subnet.
		return os.networking().network().get(network.getId());
	}

	/** A project the admin user holds the admin role in, made with the test's own calls. */
	public static Tenant tenant(String name) {
		OSClient.OSClientV2 admin = client("admin");
		Tenant tenant = admin.identity().tenants().create(Builders.identityV2().tenant().name(name).enabled(true).build());
		// The admin role is found by name because its id is only known from the controller.
		// Without the role, client(name) could not log in to the new project.
		for (Role role : admin.identity().roles().list()) {
			if (role.getName().equals("admin")) {
				admin.identity().roles().addUserRole(tenant.getId(), admin.getAccess().getUser().getId(), role.getId());
			}
		}
		return tenant;
	}
}
