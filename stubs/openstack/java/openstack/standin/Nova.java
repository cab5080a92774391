// Stand-in OpenStack controller (not OpenStack): Nova v2 - servers and their actions, flavors, hypervisors, quotas, usage, floating IPs.
package openstack.standin;

import static openstack.standin.Store.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import java.util.function.Function;

final class Nova {
	private static final String P = "/compute/v2/-/";
	/** action -> vm_states it is allowed in, then the status, vm_state and power state it leads to. */
	private static final Map<String, String[]> MOVES = new HashMap<>();
	static {
		String[] m = {"os-start", "stopped", "ACTIVE active 1", "os-stop", "active error", "SHUTOFF stopped 4", "suspend", "active", "SUSPENDED suspended 7",
				"resume", "suspended", "ACTIVE active 1", "pause", "active", "PAUSED paused 3", "unpause", "paused", "ACTIVE active 1",
				"resize", "active stopped", "VERIFY_RESIZE resized 1", "confirmResize", "resized", "ACTIVE active 1", "os-migrateLive", "active paused", ""};
		for (int i = 0; i < m.length; i += 3) MOVES.put(m[i], new String[]{m[i + 1], m[i + 2]});
	}
	private final StandInController c;
	private final Store s;

	Nova(StandInController c) {
		this.c = c;
		s = c.store;
		String[] f = {"1", "m1.tiny", "512", "1", "1", "2", "m1.small", "2048", "1", "20", "3", "m1.medium", "4096", "2", "40", "4", "m1.large", "8192", "4", "80"};
		for (int i = 0; i < f.length; i += 5) flavor(f[i], f[i + 1], Integer.parseInt(f[i + 2]), Integer.parseInt(f[i + 3]), Integer.parseInt(f[i + 4]));
		s.add("hypervisors", o("id", "1", "hypervisor_hostname", "compute-1", "host_ip", "192.0.2.11", "hypervisor_type", "QEMU", "hypervisor_version", 2005000,
				"version", 2005000, "vcpus", 16, "memory_mb", 32768, "local_gb", 500, "state", "up", "status", "enabled", "service", o("host", "compute-1", "id", 1),
				"cpu_info", "{\"vendor\": \"Intel\", \"model\": \"Haswell\", \"arch\": \"x86_64\", \"topology\": {\"cores\": 8, \"threads\": 2, \"sockets\": 1}}"));
		list("servers", this::servers, this::view, "id", "name", "links");
		// The reply carries the full server view, already ACTIVE, while Nova answers 202 with only
		// a few fields such as id, links and adminPass.
		c.on("POST", P + "servers", r -> Res.json(202, o("server", view(boot(r, r.obj("server"))).put("adminPass", hex().substring(0, 12)))));
		c.on("GET", P + "servers/*", r -> ok("server", view(server(r))));
		c.on("DELETE", P + "servers/*", r -> {
			delete(r, server(r));
			return new Res(204);
		});
		c.on("POST", P + "servers/*/action", this::action);
		list("flavors", r -> s.table("flavors").values(), this::flavorView, "id", "name", "links");
		c.on("GET", P + "flavors/*", r -> ok("flavor", flavorView(flavor(r, r.p(0), 404))));
		c.on("POST", P + "flavors", this::createFlavor);
		list("os-hypervisors", r -> s.table("hypervisors").values(), this::hypervisor, "id", "hypervisor_hostname", "state", "status");
		// The same default values are returned for any project id and cannot be changed, unlike
		// Nova, which returns each project's stored quotas and lets them be updated.
		c.on("GET", P + "os-quota-sets/*", r -> ok("quota_set", o("id", r.p(0), "cores", 20, "instances", 10, "ram", 51200, "floating_ips", 10, "fixed_ips", -1,
				"metadata_items", 128, "injected_files", 5, "injected_file_content_bytes", 10240, "injected_file_path_bytes", 255, "key_pairs", 100,
				"security_groups", 10, "security_group_rules", 20, "server_groups", 10, "server_group_members", 10)));
		// Any start and end query parameters are ignored, and hours run from each server's
		// creation to now, unlike Nova, which reports usage within the requested period.
		c.on("GET", P + "os-simple-tenant-usage", r -> {
			Set<String> tenants = new LinkedHashSet<>();
			for (ObjectNode v : s.table("servers").values()) tenants.add(s(v, "tenant_id"));
			return ok("tenant_usages", map(tenants, t -> usage(t, "1".equals(r.q("detailed")))));
		});
		c.on("GET", P + "os-simple-tenant-usage/*", r -> ok("tenant_usage", usage(r.p(0), true)));
		c.on("GET", P + "os-floating-ips", r -> ok("floating_ips", map(s.all("floatingips", x -> is(x, "tenant_id", r.tenant)), this::floating)));
		c.on("POST", P + "os-floating-ips", r -> {
			String pool = s(r.json(), "pool");
			ObjectNode net = s.first("networks", n -> n.path("router:external").asBoolean() && (pool == null || is(n, "name", pool)));
			if (net == null) throw r.err(404, "NotFound", "Floating ip pool not found.");
			return ok("floating_ip", floating(c.neutron.create(r, "floatingips", o("floating_network_id", net.get("id")))));
		});
		c.on("DELETE", P + "os-floating-ips/*", r -> {
			ObjectNode x = s.table("floatingips").get(r.p(0));
			if (x == null || !r.admin && !is(x, "tenant_id", r.tenant)) throw r.err(404, "NotFound", "Floating ip not found for id " + r.p(0));
			c.neutron.delete(r, "floatingips", x);
			return new Res(202);
		});
		c.on("GET", P + "images/*", r -> {
			ObjectNode i = s.table("images").get(r.p(0));
			if (i == null || !c.glance.visible(r, i)) throw r.err(404, "NotFound", "Image not found.");
			return ok("image", image(i));
		});
	}

	/** GET path/detail with the full view, GET path with the brief fields. */
	private void list(String path, Function<Req, Collection<ObjectNode>> items, Function<ObjectNode, ObjectNode> view, String... brief) {
		String root = path.replace("os-", "");
		c.on("GET", P + path + "/detail", r -> ok(root, map(items.apply(r), view)));
		c.on("GET", P + path, r -> ok(root, map(items.apply(r), x -> {
			ObjectNode v = view.apply(x), b = o();
			for (String f : brief) b.set(f, v.get(f));
			return b;
		})));
	}

	private List<ObjectNode> servers(Req r) {
		return s.all("servers", v -> is(v, "tenant_id", r.tenant));
	}

	/**
	 * The server is found by id alone with no project check, so any caller can read, delete or act
	 * on another project's server here, while Nova answers 404 for a server outside the caller's
	 * project unless the caller is admin.
	 */
	private ObjectNode server(Req r) {
		ObjectNode v = s.table("servers").get(r.p(0));
		if (v == null) throw r.err(404, "NotFound", "Instance " + r.p(0) + " could not be found.");
		return v;
	}

	/** The server with its addresses: the fixed IPs of its ports, each followed by the floating IPs associated with it. */
	ObjectNode view(ObjectNode v) {
		ObjectNode out = pub(v), addresses = o();
		for (ObjectNode p : s.all("ports", x -> is(x, "device_id", v.get("id").asText()))) {
			ObjectNode net = s.table("networks").get(s(p, "network_id"));
			String key = net == null ? s(p, "network_id") : s(net, "name");
			ArrayNode list = addresses.has(key) ? (ArrayNode) addresses.get(key) : addresses.putArray(key);
			for (JsonNode ip : p.path("fixed_ips")) {
				list.add(address(s(ip, "ip_address"), "fixed", p));
				for (ObjectNode f : s.all("floatingips", x -> is(x, "port_id", p.get("id").asText()) && is(x, "fixed_ip_address", s(ip, "ip_address"))))
					list.add(address(s(f, "floating_ip_address"), "floating", p));
			}
		}
		out.set("addresses", addresses);
		out.set("links", links("servers", v));
		return out;
	}

	private static ObjectNode address(String ip, String type, ObjectNode port) {
		return o("version", ip.contains(":") ? 6 : 4, "addr", ip, "OS-EXT-IPS:type", type, "OS-EXT-IPS-MAC:mac_addr", port.get("mac_address"));
	}

	private ArrayNode links(String kind, JsonNode x) {
		return a(o("href", s.base + "/compute/" + kind + "/" + s(x, "id"), "rel", "bookmark"));
	}

	/**
	 * No quota is checked when booting here, unlike Nova, which refuses a boot that would exceed
	 * the project's quotas.
	 */
	ObjectNode boot(Req r, ObjectNode b) {
		String name = s(b, "name"), imageId = last(s(b, "imageRef")), id = uuid(), host = s(s.first("hypervisors", x -> true), "hypervisor_hostname");
		ObjectNode flavor = flavor(r, last(s(b, "flavorRef")), 400), image = s.table("images").get(String.valueOf(imageId));
		if (image == null || !c.glance.visible(r, image) || !is(image, "status", "active")) throw r.err(400, "BadRequest", "Can not find requested image");
		List<ObjectNode> wanted = new ArrayList<>();
		for (JsonNode n : b.path("networks").isArray() ? b.get("networks") : map(s.all("networks", n -> !n.path("router:external").asBoolean()
				&& (is(n, "tenant_id", r.tenant) || n.path("shared").asBoolean())), n -> o("uuid", n.get("id")))) {
			ObjectNode port = s.table("ports").get(String.valueOf(s(n, "port"))), net = s.table("networks").get(String.valueOf(s(n, "uuid")));
			if (n.has("port") && (port == null || !is(port, "device_id", ""))) throw r.err(400, "BadRequest", "Port " + s(n, "port") + " is not found or in use.");
			if (!n.has("port") && (net == null || !c.neutron.visible(r, "networks", net)))
				throw r.err(400, "BadRequest", "Network " + s(n, "uuid") + " could not be found.");
			wanted.add(port != null ? port : strip(o("network_id", n.get("uuid"), "fixed_ips", n.has("fixed_ip") ? a(o("ip_address", n.get("fixed_ip"))) : null)));
		}
		long created = System.currentTimeMillis();
		ObjectNode v = o("id", id, "name", name, "status", "BUILD", "tenant_id", r.tenant, "user_id", r.user, "metadata", b.has("metadata") ? b.get("metadata") : o(),
				"image", o("id", imageId, "links", links("images", image)), "flavor", o("id", flavor.get("id"), "links", links("flavors", flavor)),
				"created", iso(created), "updated", iso(created), "OS-EXT-AZ:availability_zone", "nova",
				"OS-EXT-SRV-ATTR:host", host, "OS-EXT-SRV-ATTR:hypervisor_hostname", host, "OS-EXT-STS:power_state", 0, "OS-EXT-STS:task_state", null,
				"OS-EXT-STS:vm_state", "building", "OS-SRV-USG:launched_at", null, "_created", created, "_console", a(), "_ports", a());
		try {
			for (int i = 0; i < wanted.size(); i++) if (!wanted.get(i).has("id")) {
				wanted.set(i, c.neutron.create(r, "ports", wanted.get(i).put("tenant_id", r.tenant)));
				((ArrayNode) v.get("_ports")).add(wanted.get(i).get("id"));
			}
		} catch (Fail e) {
			for (JsonNode p : v.get("_ports")) s.table("ports").remove(p.asText());
			throw e;
		}
		for (ObjectNode p : wanted) p.put("device_id", id).put("device_owner", "compute:nova").put("binding:host_id", host).put("status", "ACTIVE").put("binding:vif_type", "ovs");
		s.add("servers", v);
		log(v, "Creating instance " + id + " on host " + host);
		log(v, "hostname: " + name);
		int eth = 0;
		for (ObjectNode p : s.all("ports", x -> is(x, "device_id", id)))
			for (JsonNode ip : p.path("fixed_ips")) log(v, "eth" + eth++ + ": " + s(ip, "ip_address") + " (" + s(s.table("networks").get(s(p, "network_id")), "name")
					+ ", mac " + s(p, "mac_address") + ")");
		// The server goes from BUILD to ACTIVE within the create request here, while Nova builds
		// asynchronously and a client polls until the state changes.
		state(v, "ACTIVE active 1");
		v.put("OS-SRV-USG:launched_at", now());
		log(v, name + " is active");
		return v;
	}

	/** Deletes the server with the ports Nova made for it; ports it was given are just released. */
	void delete(Req r, ObjectNode v) {
		for (ObjectNode p : s.all("ports", x -> is(x, "device_id", v.get("id").asText()))) {
			if (v.get("_ports").toString().contains(s(p, "id"))) c.neutron.delete(r, "ports", p);
			else p.put("device_id", "").put("device_owner", "").put("binding:host_id", "").put("status", "DOWN");
		}
		s.table("servers").remove(s(v, "id"));
	}

	private Res action(Req r) {
		ObjectNode v = server(r);
		JsonNode body = r.json();
		String act = body.fieldNames().hasNext() ? body.fieldNames().next() : "", vm = s(v, "OS-EXT-STS:vm_state");
		JsonNode arg = body.path(act);
		if (act.equals("os-getConsoleOutput")) {
			JsonNode lines = v.get("_console");
			int n = arg.path("length").asInt(-1);
			StringBuilder out = new StringBuilder();
			for (int i = n < 0 ? 0 : Math.max(0, lines.size() - n); i < lines.size(); i++) out.append(lines.get(i).asText()).append('\n');
			return ok("output", out.toString());
		}
		if (act.equals("addFloatingIp")) {
			String addr = s(arg, "address"), fixed = s(arg, "fixed_address");
			ObjectNode f = s.first("floatingips", x -> is(x, "floating_ip_address", addr));
			ObjectNode port = s.first("ports", p -> is(p, "device_id", v.get("id").asText()) && p.path("fixed_ips").size() > 0
					&& (fixed == null || p.path("fixed_ips").toString().contains('"' + fixed + '"')));
			if (f == null) throw r.err(404, "NotFound", "floating ip not found");
			if (port == null) throw r.err(400, "BadRequest", "No fixed ip " + fixed + " on the instance.");
			c.neutron.associate(r, f, port, fixed);
			log(v, "floating ip " + addr + " associated");
			return new Res(202);
		}
		String[] move = MOVES.get(act);
		// Any action missing from MOVES and not handled above, such as reboot or revertResize,
		// gets 400 here, though Nova supports these actions.
		if (move == null) throw r.err(400, "BadRequest", "There is no such action: " + act);
		if (!(" " + move[0] + " ").contains(" " + vm + " "))
			throw r.err(409, "Conflict", "Cannot '" + act + "' instance " + s(v, "id") + " while it is in vm_state " + vm);
		if (act.equals("resize")) {
			ObjectNode f = flavor(r, last(s(arg, "flavorRef")), 400);
			if (is(v.get("flavor"), "id", s(f, "id"))) throw r.err(400, "BadRequest", "When resizing, instances must change flavor!");
			v.set("flavor", o("id", f.get("id"), "links", links("flavors", f)));
			log(v, "resizing to flavor " + s(f, "name"));
		}
		if (act.equals("os-migrateLive")) {
			String host = s(arg, "host");
			ObjectNode h = s.first("hypervisors", x -> host == null || is(x, "hypervisor_hostname", host));
			if (h == null) throw r.err(400, "BadRequest", "Compute service of " + host + " is unavailable at this time.");
			v.put("OS-EXT-SRV-ATTR:host", s(h, "hypervisor_hostname")).put("OS-EXT-SRV-ATTR:hypervisor_hostname", s(h, "hypervisor_hostname"));
			log(v, "live-migrated to " + s(h, "hypervisor_hostname"));
		}
		state(v, move[1].isEmpty() ? s(v, "status") + " " + vm + " " + s(v, "OS-EXT-STS:power_state") : move[1]);
		return new Res(202);
	}

	/** Moves to "STATUS vm_state power_state", writing the change to the console log. */
	private static void state(ObjectNode v, String to) {
		String[] t = to.split(" ");
		if (!is(v, "status", t[0])) log(v, "state: " + s(v, "status") + " -> " + t[0]);
		v.put("status", t[0]).put("OS-EXT-STS:vm_state", t[1]).put("OS-EXT-STS:power_state", Integer.parseInt(t[2])).put("updated", now());
	}

	private static void log(ObjectNode v, String line) {
		((ArrayNode) v.get("_console")).add("[" + now() + "] " + line);
	}

	private static String last(String ref) {
		return ref == null ? null : ref.substring(ref.lastIndexOf('/') + 1);
	}

	private ObjectNode flavor(String id, String name, int ram, int vcpus, int disk) {
		return s.add("flavors", o("id", id, "name", name, "ram", ram, "vcpus", vcpus, "disk", disk, "OS-FLV-EXT-DATA:ephemeral", 0, "swap", 0,
				"rxtx_factor", 1.0, "os-flavor-access:is_public", true));
	}

	private ObjectNode flavor(Req r, String id, int code) {
		ObjectNode f = s.table("flavors").get(String.valueOf(id));
		if (f == null) throw r.err(code, "NotFound", "Flavor " + id + " could not be found.");
		return f;
	}

	private ObjectNode flavorView(ObjectNode f) {
		ObjectNode v = pub(f);
		v.set("links", links("flavors", f));
		return v;
	}

	private Res createFlavor(Req r) {
		if (!r.admin) throw r.err(403, "Forbidden", "Policy doesn't allow os_compute_api:os-flavor-manage to be performed.");
		ObjectNode b = r.obj("flavor");
		String name = s(b, "name"), id = b.hasNonNull("id") && !is(b, "id", "auto") ? s(b, "id") : uuid();
		if (name == null || b.path("ram").asInt() < 1 || b.path("vcpus").asInt() < 1) throw r.err(400, "BadRequest", "Invalid flavor: name, ram and vcpus are required.");
		if (s.first("flavors", x -> is(x, "name", name) || is(x, "id", id)) != null) throw r.err(409, "Conflict", "Flavor " + name + " already exists.");
		ObjectNode f = flavor(id, name, b.get("ram").asInt(), b.get("vcpus").asInt(), b.path("disk").asInt());
		for (String k : new String[]{"OS-FLV-EXT-DATA:ephemeral", "swap", "rxtx_factor", "os-flavor-access:is_public"}) if (b.hasNonNull(k)) f.set(k, b.get(k));
		return ok("flavor", flavorView(f));
	}

	private ObjectNode hypervisor(ObjectNode h) {
		int vcpus = 0, ram = 0, disk = 0, vms = 0, busy = 0;
		for (ObjectNode v : s.all("servers", x -> is(x, "OS-EXT-SRV-ATTR:host", s(h, "hypervisor_hostname")))) {
			ObjectNode f = s.table("flavors").get(s(v.get("flavor"), "id"));
			vms++;
			busy += v.hasNonNull("OS-EXT-STS:task_state") ? 1 : 0;
			vcpus += f.get("vcpus").asInt();
			ram += f.get("ram").asInt();
			disk += f.get("disk").asInt() + f.get("OS-FLV-EXT-DATA:ephemeral").asInt();
		}
		int freeDisk = h.get("local_gb").asInt() - disk;
		return pub(h).put("vcpus_used", vcpus).put("memory_mb_used", ram).put("local_gb_used", disk).put("running_vms", vms).put("current_workload", busy)
				.put("free_ram_mb", h.get("memory_mb").asInt() - ram).put("free_disk_gb", freeDisk).put("disk_available_least", freeDisk);
	}

	private ObjectNode usage(String tenant, boolean detailed) {
		long now = System.currentTimeMillis(), start = now;
		double[] total = new double[4];
		ArrayNode list = a();
		for (ObjectNode v : s.all("servers", x -> is(x, "tenant_id", tenant))) {
			ObjectNode f = s.table("flavors").get(s(v.get("flavor"), "id"));
			long created = v.get("_created").asLong();
			double h = (now - created) / 3600000.0;
			int[] use = {1, f.get("vcpus").asInt(), f.get("ram").asInt(), f.get("disk").asInt()};
			for (int i = 0; i < 4; i++) total[i] += h * use[i];
			start = Math.min(start, created);
			list.add(o("instance_id", v.get("id"), "name", v.get("name"), "tenant_id", tenant, "flavor", f.get("name"), "vcpus", use[1], "memory_mb", use[2],
					"local_gb", use[3], "hours", h, "started_at", v.get("created"), "ended_at", null, "state", v.get("OS-EXT-STS:vm_state"), "uptime", (now - created) / 1000));
		}
		ObjectNode u = o("tenant_id", tenant, "total_hours", total[0], "total_vcpus_usage", total[1], "total_memory_mb_usage", total[2],
				"total_local_gb_usage", total[3], "start", iso(start), "stop", iso(now));
		if (detailed) u.set("server_usages", list);
		return u;
	}

	private ObjectNode floating(ObjectNode f) {
		ObjectNode port = s.table("ports").get(String.valueOf(s(f, "port_id")));
		return o("id", f.get("id"), "ip", f.get("floating_ip_address"), "fixed_ip", f.get("fixed_ip_address"),
				"instance_id", port == null || is(port, "device_id", "") ? null : port.get("device_id"), "pool", s(s.table("networks").get(s(f, "floating_network_id")), "name"));
	}

	private ObjectNode image(ObjectNode i) {
		boolean active = is(i, "status", "active");
		return o("id", i.get("id"), "name", i.get("name"), "status", active ? "ACTIVE" : "SAVING", "progress", active ? 100 : 25, "minDisk", i.get("min_disk"),
				"minRam", i.get("min_ram"), "created", i.get("created_at"), "updated", i.get("updated_at"), "OS-EXT-IMG-SIZE:size", i.get("size"),
				"metadata", i.get("properties"), "links", links("images", i));
	}
}
