// Stand-in OpenStack controller (not OpenStack): Keystone v2 - tokens with their service catalog, tenants, roles.
package openstack.standin;

import static openstack.standin.Store.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;

final class Keystone {
	private static final String[][] SERVICES = {{"compute", "nova", "/compute/v2/%s"}, {"network", "neutron", "/network"}, {"image", "glance", "/image"},
			{"orchestration", "heat", "/orchestration/v1/%s"}, {"metering", "ceilometer", "/metering"}, {"identity", "keystone", "/v2.0"}};
	private final StandInController c;
	private final Store s;
	/** "tenant/user" -> role ids. */
	private final Map<String, Set<String>> grants = new HashMap<>();
	final String adminUser, adminTenant;

	Keystone(StandInController c, String password) {
		this.c = c;
		s = c.store;
		adminUser = s(s.add("users", o("id", hex(), "name", "admin", "enabled", true, "_password", password)), "id");
		String adminRole = s(s.add("roles", o("id", hex(), "name", "admin")), "id");
		s.add("roles", o("id", hex(), "name", "Member"));
		adminTenant = s(tenant("admin", "Admin Tenant", true), "id");
		grants(adminTenant, adminUser).add(adminRole);
		c.open("POST", "/v2.0/tokens", this::token);
		c.on("GET", "/v2.0/tenants", r -> ok("tenants", map(s.all("tenants", t -> r.admin || !roles(s(t, "id"), r.user).isEmpty()), Store::pub)));
		c.on("POST", "/v2.0/tenants", r -> {
			ObjectNode b = admin(r).obj("tenant");
			return ok("tenant", pub(tenant(unique(r, s(b, "name")), s(b, "description"), b.path("enabled").asBoolean(true))));
		});
		c.on("GET", "/v2.0/tenants/*", r -> ok("tenant", pub(find(r, "tenants", r.p(0)))));
		c.on("POST", "/v2.0/tenants/*", r -> {
			ObjectNode t = find(admin(r), "tenants", r.p(0)), b = r.obj("tenant");
			if (b.hasNonNull("name") && !is(t, "name", s(b, "name"))) unique(r, s(b, "name"));
			for (String f : new String[]{"name", "description", "enabled"}) if (b.has(f)) t.set(f, b.get(f));
			return ok("tenant", pub(t));
		});
		c.on("DELETE", "/v2.0/tenants/*", r -> {
			String id = s(find(admin(r), "tenants", r.p(0)), "id");
			s.table("tenants").remove(id);
			grants.keySet().removeIf(k -> k.startsWith(id + "/"));
			s.table("tokens").values().removeIf(t -> is(t, "tenant", id));
			return new Res(204);
		});
		c.on("GET", "/v2.0/OS-KSADM/roles", r -> {
			admin(r);
			return ok("roles", map(s.table("roles").values(), Store::pub));
		});
		c.on("PUT", "/v2.0/tenants/*/users/*/roles/OS-KSADM/*", r -> {
			ObjectNode t = find(admin(r), "tenants", r.p(0)), u = find(r, "users", r.p(1)), role = find(r, "roles", r.p(2));
			if (!grants(s(t, "id"), s(u, "id")).add(s(role, "id")))
				throw r.err(409, "Conflict", "Conflict occurred attempting to store role grant.");
			return ok("role", pub(role));
		});
	}

	/** Sets the caller on the request from its X-Auth-Token, or refuses the request. */
	void check(Req r) {
		ObjectNode t = s.table("tokens").get(String.valueOf(r.headers.getFirst("X-Auth-Token")));
		if (t == null || t.get("expires_ms").asLong() < System.currentTimeMillis())
			throw r.err(401, "Unauthorized", "The request you have made requires authentication.");
		r.user = s(t, "user");
		r.tenant = s(t, "tenant");
		for (ObjectNode role : roles(r.tenant, r.user)) r.admin |= is(role, "name", "admin");
	}

	private Res token(Req r) {
		JsonNode auth = r.json().path("auth"), pc = auth.path("passwordCredentials");
		ObjectNode user = s.first("users", u -> is(u, "name", pc.path("username").asText()) && is(u, "_password", pc.path("password").asText()));
		if (user == null) throw r.err(401, "Unauthorized", "Invalid user / password");
		String uid = s(user, "id"), tid = s(auth, "tenantId"), name = s(auth, "tenantName");
		ObjectNode tenant = s.first("tenants", t -> is(t, "id", tid) || tid == null && is(t, "name", name));
		if ((tid != null || name != null) && (tenant == null || !tenant.get("enabled").asBoolean() || roles(s(tenant, "id"), uid).isEmpty()))
			throw r.err(401, "Unauthorized", "The request you have made requires authentication.");
		String id = hex(), t = s(tenant, "id");
		long expires = System.currentTimeMillis() + 3600_000L;
		s.add("tokens", o("id", id, "user", uid, "tenant", t, "expires_ms", expires));
		ArrayNode catalog = a(), roles = map(roles(t, uid), x -> o("id", x.get("id"), "name", x.get("name")));
		for (String[] sv : t == null ? new String[0][] : SERVICES) {
			// Every service gets the same URL as its public, internal and admin endpoint in
			// RegionOne, unlike Keystone, which returns the endpoints registered for each service.
			String url = s.base + String.format(sv[2], t);
			catalog.add(o("type", sv[0], "name", sv[1], "endpoints_links", a(),
					"endpoints", a(o("id", sv[1], "region", "RegionOne", "publicURL", url, "internalURL", url, "adminURL", url))));
		}
		return ok("access", o("token", o("id", id, "issued_at", now(), "expires", iso(expires), "tenant", tenant == null ? null : pub(tenant)),
				"serviceCatalog", catalog, "user", o("id", uid, "name", user.get("name"), "username", user.get("name"), "roles", roles)));
	}

	private ObjectNode tenant(String name, String description, boolean enabled) {
		ObjectNode t = s.add("tenants", o("id", hex(), "name", name, "description", description, "enabled", enabled));
		c.neutron.defaultGroup(s(t, "id"));
		return t;
	}

	private Set<String> grants(String tenant, String user) {
		return grants.computeIfAbsent(tenant + "/" + user, k -> new LinkedHashSet<>());
	}

	private List<ObjectNode> roles(String tenant, String user) {
		List<ObjectNode> out = new ArrayList<>();
		for (String id : grants.getOrDefault(tenant + "/" + user, Collections.emptySet())) if (s.table("roles").containsKey(id)) out.add(s.table("roles").get(id));
		return out;
	}

	private ObjectNode find(Req r, String kind, String id) {
		ObjectNode n = s.table(kind).get(id);
		if (n == null) throw r.err(404, "NotFound", "Could not find " + kind.replaceAll("s$", "") + ", " + id + ".");
		return n;
	}

	private String unique(Req r, String name) {
		if (name == null || name.trim().isEmpty()) throw r.err(400, "ValidationError", "Expecting to find name in tenant.");
		if (s.first("tenants", x -> is(x, "name", name)) != null) throw r.err(409, "Conflict", "Conflict occurred attempting to store project - Duplicate Entry");
		return name;
	}

	private static Req admin(Req r) {
		if (!r.admin) throw r.err(403, "Forbidden", "You are not authorized to perform the requested action: admin_required");
		return r;
	}
}
