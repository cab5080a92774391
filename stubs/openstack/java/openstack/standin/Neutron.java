// Stand-in OpenStack controller (not OpenStack): Neutron v2.0 - networks, subnets, ports, routers, floating IPs, security groups.
package openstack.standin;

import static openstack.standin.Store.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;

final class Neutron {
	private static final String P = "/network/v2.0/";
	/** kind, JSON root, NotFound type, name in messages. */
	private static final String[][] KINDS = {{"networks", "network", "Network", "Network"}, {"subnets", "subnet", "Subnet", "Subnet"},
			{"ports", "port", "Port", "Port"}, {"routers", "router", "Router", "Router"}, {"floatingips", "floatingip", "FloatingIP", "Floating IP"},
			{"security-groups", "security_group", "SecurityGroup", "Security group"},
			{"security-group-rules", "security_group_rule", "SecurityGroupRule", "Security group rule"}};
	private static final List<String> READ_ONLY = Arrays.asList("id", "status", "subnets", "security_group_rules", "router_id");
	private static final List<String> FIXED = Arrays.asList("tenant_id", "network_id", "mac_address", "cidr", "ip_version",
			"floating_network_id", "floating_ip_address", "security_group_id");
	private final Store s;
	private final Random random = new Random();

	Neutron(StandInController c) {
		s = c.store;
		for (String[] k : KINDS) {
			String kind = k[0];
			c.on("GET", P + kind, r -> ok(kind.replace('-', '_'), map(s.all(kind, n -> visible(r, kind, n)), n -> view(kind, n))));
			c.on("GET", P + kind + "/*", r -> ok(k[1], view(kind, get(r, kind, r.p(0)))));
			c.on("POST", P + kind, r -> Res.json(201, o(k[1], view(kind, create(r, kind, r.obj(k[1]))))));
			c.on("PUT", P + kind + "/*", r -> ok(k[1], view(kind, update(r, kind, get(r, kind, r.p(0)), r.obj(k[1])))));
			c.on("DELETE", P + kind + "/*", r -> {
				delete(r, kind, get(r, kind, r.p(0)));
				return new Res(204);
			});
		}
		c.on("PUT", P + "routers/*/add_router_interface", this::addInterface);
		c.on("PUT", P + "routers/*/remove_router_interface", this::removeInterface);
	}

	void seed(String user, String tenant) {
		Req sys = new Req("network", user, tenant);
		ObjectNode net = create(sys, "networks", o("name", "public", "router:external", true, "provider:network_type", "flat", "provider:physical_network", "public"));
		create(sys, "subnets", o("name", "public-subnet", "network_id", net.get("id"), "cidr", "172.24.4.0/24", "ip_version", 4, "enable_dhcp", false));
	}

	boolean visible(Req r, String kind, ObjectNode n) {
		if (r.admin || is(n, "tenant_id", r.tenant)) return true;
		if (kind.equals("networks")) return n.path("shared").asBoolean() || n.path("router:external").asBoolean();
		ObjectNode net = kind.equals("subnets") ? s.table("networks").get(s(n, "network_id")) : null;
		return net != null && visible(r, "networks", net);
	}

	ObjectNode get(Req r, String kind, String id) {
		ObjectNode n = s.table(kind).get(String.valueOf(id));
		if (n != null && visible(r, kind, n)) return n;
		for (String[] k : KINDS) if (k[0].equals(kind)) throw r.err(404, k[2] + "NotFound", k[3] + " " + id + " could not be found.");
		return null;
	}

	ObjectNode view(String kind, ObjectNode n) {
		ObjectNode v = pub(n);
		String id = s(n, "id");
		if (kind.equals("networks")) v.set("subnets", map(s.all("subnets", x -> is(x, "network_id", id)), x -> x.get("id")));
		if (kind.equals("security-groups")) v.set("security_group_rules", map(s.all("security-group-rules", x -> is(x, "security_group_id", id)), Store::pub));
		return v;
	}

	ObjectNode create(Req r, String kind, ObjectNode b) {
		ObjectNode n = b.deepCopy().remove(READ_ONLY).put("id", uuid());
		if (!n.hasNonNull("tenant_id")) n.put("tenant_id", r.tenant);
		switch (kind) {
			case "networks":
				defaults(n, "name", "", "admin_state_up", true, "shared", false, "router:external", false);
				n.put("status", "ACTIVE");
				break;
			case "subnets":
				subnet(r, n);
				break;
			case "ports":
				port(r, n, true);
				break;
			case "routers":
				defaults(n, "name", "", "admin_state_up", true);
				n.put("status", "ACTIVE").set("routes", a());
				gateway(r, n);
				break;
			case "floatingips":
				floating(r, n);
				break;
			case "security-groups":
				defaults(n, "name", "", "description", "");
				break;
			default:
				get(r, "security-groups", s(n, "security_group_id"));
				// Direction is neither required nor checked here, and duplicate rules are
				// accepted, unlike Neutron, which rejects a rule without ingress or egress and
				// answers 409 for a rule that already exists.
				defaults(n, "ethertype", "IPv4", "protocol", null, "port_range_min", null, "port_range_max", null, "remote_ip_prefix", null, "remote_group_id", null);
		}
		s.add(kind, n);
		if (kind.equals("security-groups")) for (String eth : new String[]{"IPv4", "IPv6"}) rule(n, "egress", eth, null);
		return n;
	}

	private ObjectNode update(Req r, String kind, ObjectNode n, ObjectNode b) {
		if (kind.equals("floatingips")) {
			// Only port_id and fixed_ip_address are read from a floating IP update and any other
			// field is ignored silently, while Neutron also lets fields such as description be
			// updated.
			if (b.path("port_id").isNull()) disassociate(n);
			else if (b.has("port_id")) associate(r, n, get(r, "ports", s(b, "port_id")), s(b, "fixed_ip_address"));
			return n;
		}
		ObjectNode m = n.deepCopy();
		// Fields in FIXED are dropped from the update body without any error here, unlike Neutron,
		// which answers 400 when a request tries to change a read-only attribute such as
		// network_id or cidr.
		m.setAll(b.deepCopy().remove(READ_ONLY).remove(FIXED));
		if (kind.equals("ports")) port(r, m, false);
		if (kind.equals("routers")) gateway(r, m);
		n.setAll(m);
		return n;
	}

	void delete(Req r, String kind, ObjectNode n) {
		String id = s(n, "id");
		if (kind.equals("networks") && (s.first("ports", p -> is(p, "network_id", id)) != null || s.first("floatingips", f -> is(f, "floating_network_id", id)) != null))
			throw r.err(409, "NetworkInUse", "Unable to complete operation on network " + id + ". There are one or more ports still in use on the network.");
		if (kind.equals("routers") && s.first("ports", p -> is(p, "device_id", id)) != null) throw r.err(409, "RouterInUse", "Router " + id + " still has ports");
		if (is(n, "device_owner", "network:router_interface"))
			throw r.err(409, "L3PortInUse", "Port " + id + " has owner network:router_interface and therefore cannot be deleted directly via the port API.");
		s.table(kind).remove(id);
		s.table("subnets").values().removeIf(x -> is(x, "network_id", id));
		s.table("security-group-rules").values().removeIf(x -> is(x, "security_group_id", id));
		for (ObjectNode f : s.all("floatingips", f -> is(f, "port_id", id))) disassociate(f);
	}

	private void subnet(Req r, ObjectNode n) {
		ObjectNode net = get(r, "networks", s(n, "network_id"));
		long[] c;
		try {
			c = cidr(s(n, "cidr"));
		} catch (RuntimeException e) {
			throw r.err(400, "BadRequest", "Invalid input for cidr. Reason: '" + s(n, "cidr") + "' is not a valid IPv4 subnet.");
		}
		n.put("cidr", ip(c[0]) + "/" + c[2]).put("network_id", s(net, "id"));
		defaults(n, "gateway_ip", ip(c[0] + 1));
		String gw = String.valueOf(s(n, "gateway_ip"));
		if (n.path("allocation_pools").size() == 0) {
			long lo = c[0] + 1, hi = c[0] + c[1] - 2;
			n.set("allocation_pools", a(o("start", ip(gw.equals(ip(lo)) ? lo + 1 : lo), "end", ip(gw.equals(ip(hi)) ? hi - 1 : hi))));
		}
		defaults(n, "name", "", "ip_version", 4, "enable_dhcp", true, "dns_nameservers", a(), "host_routes", a(), "ipv6_address_mode", null, "ipv6_ra_mode", null);
	}

	private void port(Req r, ObjectNode n, boolean fresh) {
		n.set("fixed_ips", ips(r, get(r, "networks", s(n, "network_id")), n.get("fixed_ips"), s(n, "id")));
		for (String f : new String[]{"device_id", "device_owner"}) if (s(n, f) == null) n.put(f, "");
		if (fresh) {
			defaults(n, "mac_address", String.format("fa:16:3e:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256)),
					"name", "", "admin_state_up", true, "allowed_address_pairs", a(), "binding:host_id", "", "binding:vnic_type", "normal", "security_groups",
					s(n, "device_owner").startsWith("network:") ? a() : a(defaultGroup(s(n, "tenant_id")).get("id")));
		}
		boolean bound = !s(n, "device_id").isEmpty();
		n.put("status", bound ? "ACTIVE" : "DOWN").put("binding:vif_type", bound ? "ovs" : "unbound");
	}

	/** Fixed IPs on the network: requested ones checked, missing addresses allocated from the subnet pools. */
	private ArrayNode ips(Req r, ObjectNode net, JsonNode req, String self) {
		List<ObjectNode> subs = s.all("subnets", x -> is(x, "network_id", net.get("id").asText()));
		ArrayNode out = a();
		for (JsonNode q : req == null || req.isNull() ? subs.isEmpty() ? a() : a(o("subnet_id", subs.get(0).get("id"))) : req) {
			String sid = s(q, "subnet_id"), want = s(q, "ip_address");
			ObjectNode sub = null;
			for (ObjectNode x : subs) if (sid != null ? is(x, "id", sid) : want != null && inside(s(x, "cidr"), want)) sub = x;
			if (sub == null) throw r.err(400, "InvalidInput", "Invalid input for operation: Failed to create port on network " + s(net, "id")
					+ ", because fixed_ips included invalid subnet " + (sid != null ? sid : want) + ".");
			out.add(o("subnet_id", sub.get("id"), "ip_address", free(r, sub, want, self)));
		}
		return out;
	}

	private String free(Req r, ObjectNode sub, String want, String self) {
		String sid = s(sub, "id"), nid = s(sub, "network_id");
		Set<String> used = new HashSet<>();
		for (ObjectNode p : s.table("ports").values())
			for (JsonNode x : is(p, "id", self) ? a() : p.path("fixed_ips")) if (is(x, "subnet_id", sid)) used.add(s(x, "ip_address"));
		for (ObjectNode f : s.all("floatingips", f -> is(f, "floating_network_id", nid))) used.add(s(f, "floating_ip_address"));
		if (want != null && !inside(s(sub, "cidr"), want)) throw r.err(400, "InvalidIpForSubnet", "IP address " + want + " is not a valid IP for the specified subnet.");
		if (want != null && used.contains(want)) throw r.err(409, "IpAddressInUse", "Unable to complete operation for network " + nid + ". The IP address " + want + " is in use.");
		if (want != null) return want;
		used.add(s(sub, "gateway_ip"));
		for (JsonNode pool : sub.path("allocation_pools"))
			for (long a = ip(s(pool, "start")); a <= ip(s(pool, "end")); a++) if (!used.contains(ip(a))) return ip(a);
		throw r.err(409, "IpAddressGenerationFailure", "No more IP addresses available on network " + nid + ".");
	}

	private static boolean onSubnet(ObjectNode port, String subnet) {
		for (JsonNode x : port.path("fixed_ips")) if (is(x, "subnet_id", subnet)) return true;
		return false;
	}

	private void gateway(Req r, ObjectNode n) {
		JsonNode g = n.path("external_gateway_info");
		if (s(g, "network_id") == null) n.putNull("external_gateway_info");
		else if (!get(r, "networks", s(g, "network_id")).path("router:external").asBoolean())
			throw r.err(400, "BadRequest", "Bad router request: Network " + s(g, "network_id") + " is not an external network.");
		else n.set("external_gateway_info", o("network_id", g.get("network_id"), "enable_snat", g.path("enable_snat").asBoolean(true)));
	}

	private void floating(Req r, ObjectNode n) {
		ObjectNode net = get(r, "networks", s(n, "floating_network_id"));
		String want = s(n, "floating_ip_address"), port = s(n, "port_id"), fixed = s(n, "fixed_ip_address");
		ArrayNode ip = ips(r, net, want == null ? null : a(o("ip_address", want)), null);
		if (!net.path("router:external").asBoolean() || ip.size() == 0)
			throw r.err(400, "BadRequest", "Bad floatingip request: Network " + s(net, "id") + " is not a valid external network.");
		disassociate(n.put("floating_ip_address", s(ip.get(0), "ip_address")));
		if (port != null) associate(r, n, get(r, "ports", port), fixed);
	}

	void associate(Req r, ObjectNode f, ObjectNode port, String fixed) {
		JsonNode ip = null;
		for (JsonNode x : port.path("fixed_ips")) if (ip == null && (fixed == null || is(x, "ip_address", fixed))) ip = x;
		if (ip == null) throw r.err(400, "BadRequest", "Bad floatingip request: Port " + s(port, "id") + " has no fixed IP " + (fixed == null ? "" : fixed) + ".");
		// No router is looked up and router_id stays null here, unlike Neutron, which associates
		// only when a router links the port's subnet to the external network, fails otherwise, and
		// reports that router's id.
		f.put("port_id", s(port, "id")).put("fixed_ip_address", s(ip, "ip_address")).put("status", "ACTIVE");
	}

	private static void disassociate(ObjectNode f) {
		f.putNull("port_id").putNull("fixed_ip_address").putNull("router_id").put("status", "DOWN");
	}

	private Res addInterface(Req r) {
		// Only subnet_id is read from the body, so a request naming just port_id fails as a subnet
		// that cannot be found, though Neutron also accepts port_id here.
		ObjectNode router = get(r, "routers", r.p(0)), sub = get(r, "subnets", s(r.json(), "subnet_id"));
		String rid = s(router, "id"), sid = s(sub, "id");
		if (s.first("ports", p -> is(p, "device_id", rid) && onSubnet(p, sid)) != null)
			throw r.err(400, "BadRequest", "Bad router request: Router already has a port on subnet " + sid + ".");
		return iface(router, create(r, "ports", o("network_id", sub.get("network_id"), "tenant_id", router.get("tenant_id"), "device_id", rid,
				"device_owner", "network:router_interface", "fixed_ips", a(o("subnet_id", sid, "ip_address", sub.get("gateway_ip"))))));
	}

	private Res removeInterface(Req r) {
		ObjectNode router = get(r, "routers", r.p(0));
		String rid = s(router, "id"), sid = s(r.json(), "subnet_id"), pid = s(r.json(), "port_id");
		ObjectNode port = s.first("ports", p -> is(p, "device_id", rid) && is(p, "device_owner", "network:router_interface")
				&& (pid == null || is(p, "id", pid)) && (sid == null || onSubnet(p, sid)));
		if (port == null) throw r.err(404, "RouterInterfaceNotFound", "Router " + rid + " has no interface " + (pid == null ? "on subnet " + sid : pid));
		s.table("ports").remove(s(port, "id"));
		return iface(router, port);
	}

	private static Res iface(ObjectNode router, ObjectNode port) {
		JsonNode subnet = port.path("fixed_ips").path(0).get("subnet_id");
		return ok("id", router.get("id"), "tenant_id", router.get("tenant_id"), "port_id", port.get("id"), "subnet_id", subnet, "subnet_ids", a(subnet));
	}

	private void rule(ObjectNode g, String direction, String ethertype, String remoteGroup) {
		s.add("security-group-rules", o("id", uuid(), "tenant_id", g.get("tenant_id"), "security_group_id", g.get("id"), "direction", direction,
				"ethertype", ethertype, "protocol", null, "port_range_min", null, "port_range_max", null, "remote_ip_prefix", null, "remote_group_id", remoteGroup));
	}

	/** The tenant's "default" security group, made with its usual rules when missing. */
	ObjectNode defaultGroup(String tenant) {
		ObjectNode g = s.first("security-groups", x -> is(x, "name", "default") && is(x, "tenant_id", tenant));
		if (g != null) return g;
		g = s.add("security-groups", o("id", uuid(), "name", "default", "description", "Default security group", "tenant_id", tenant));
		for (String eth : new String[]{"IPv4", "IPv6"}) {
			rule(g, "egress", eth, null);
			rule(g, "ingress", eth, s(g, "id"));
		}
		return g;
	}
}
