// Stand-in OpenStack controller (not OpenStack): Heat v1 - stacks whose HOT templates make servers, networks, subnets and ports in the stores.
package openstack.standin;

import static openstack.standin.Store.*;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import java.util.*;

final class Heat {
	private static final String P = "/orchestration/v1/-/stacks", SERVER = "OS::Nova::Server";
	private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
	private static final Map<String, String> KINDS = new HashMap<>();
	static {
		KINDS.put("OS::Neutron::Net", "networks");
		KINDS.put("OS::Neutron::Subnet", "subnets");
		KINDS.put("OS::Neutron::Port", "ports");
	}
	private final StandInController c;
	private final Store s;

	Heat(StandInController c) {
		this.c = c;
		s = c.store;
		// Creation runs to its end inside this request, and the reply carries the finished stack
		// with its final status. Heat itself answers 201 with only the id and links, builds the
		// stack afterwards, and shows CREATE_IN_PROGRESS meanwhile.
		c.on("POST", P, r -> Res.json(201, o("stack", view(r, create(r, r.json())))));
		c.on("GET", P, r -> ok("stacks", map(s.all("stacks", st -> live(r, st)), st -> view(r, st))));
		c.on("GET", P + "/*", r -> new Res(302).header("Location", link(find(r, r.p(0), null))));
		c.on("GET", P + "/*/resources", r -> ok("resources", values(find(r, r.p(0), null).get("_res"))));
		c.on("GET", P + "/*/*", r -> ok("stack", view(r, find(r, r.p(0), r.p(1)))));
		// Deletion also finishes before the 204 is sent, whereas Heat answers 204 and deletes in
		// the background.
		c.on("DELETE", P + "/*/*", r -> {
			ObjectNode st = find(r, r.p(0), r.p(1));
			if (!live(r, st)) throw r.err(404, "EntityNotFound", "The Stack (" + r.p(0) + ") could not be found.");
			try {
				for (String rn : made(st)) remove(r, st, rn);
				status(st, "DELETE_COMPLETE", "Stack DELETE completed successfully").put("deletion_time", now());
			} catch (Fail e) {
				status(st, "DELETE_FAILED", "Resource DELETE failed: " + e.getMessage());
			}
			return new Res(204);
		});
		c.on("GET", P + "/*/*/resources", r -> ok("resources", values(find(r, r.p(0), r.p(1)).get("_res"))));
		c.on("GET", P + "/*/*/events", r -> ok("events", find(r, r.p(0), r.p(1)).get("_events")));
	}

	private static boolean live(Req r, ObjectNode st) {
		return is(st, "_tenant", r.tenant) && !is(st, "stack_status", "DELETE_COMPLETE");
	}

	/** By name or id among live stacks, or by name and id. */
	private ObjectNode find(Req r, String key, String id) {
		ObjectNode st = s.first("stacks", x -> is(x, "_tenant", r.tenant)
				&& (id != null ? is(x, "id", id) && is(x, "stack_name", key) : live(r, x) && (is(x, "id", key) || is(x, "stack_name", key))));
		if (st == null) throw r.err(404, "EntityNotFound", "The Stack (" + (id == null ? key : key + "/" + id) + ") could not be found.");
		return st;
	}

	private String link(ObjectNode st) {
		return s.base + "/orchestration/v1/" + s(st, "_tenant") + "/stacks/" + s(st, "stack_name") + "/" + s(st, "id");
	}

	private ObjectNode create(Req r, JsonNode b) {
		String name = s(b, "stack_name"), id = uuid();
		if (name == null) throw r.err(400, "StackValidationFailed", "A stack_name is required.");
		if (s.first("stacks", x -> live(r, x) && is(x, "stack_name", name)) != null) throw r.err(409, "StackExists", "The Stack (" + name + ") already exists.");
		JsonNode tpl = b.path("template");
		try {
			tpl = tpl.isTextual() ? (tpl.asText().trim().startsWith("{") ? JSON : YAML).readTree(tpl.asText()) : tpl;
		} catch (Exception e) {
			throw r.err(400, "InvalidTemplate", "Error parsing template: " + e.getMessage());
		}
		if (tpl == null || !tpl.path("resources").isObject()) throw r.err(400, "InvalidTemplate", "The template has no resources section.");
		ObjectNode params = o(), shown = o();
		for (Iterator<Map.Entry<String, JsonNode>> it = tpl.path("parameters").fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> e = it.next();
			JsonNode v = b.path("parameters").hasNonNull(e.getKey()) ? b.path("parameters").get(e.getKey()) : e.getValue().path("default");
			if (v.isMissingNode() || v.isNull()) throw r.err(400, "UserParameterMissing", "The Parameter (" + e.getKey() + ") was not provided.");
			params.set(e.getKey(), v);
		}
		params.fields().forEachRemaining(e -> shown.put(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString()));
		JsonNode defs = tpl.get("resources");
		ObjectNode st = s.add("stacks", o("id", id, "stack_name", name, "description", tpl.path("description").asText(""), "creation_time", now(),
				"deletion_time", null, "parameters", shown, "_tenant", r.tenant, "_template", tpl, "_params", params, "_res", o(), "_events", a()));
		List<String> order = order(defs);
		for (String rn : order) {
			((ObjectNode) st.get("_res")).set(rn, o("resource_name", rn, "logical_resource_id", rn, "physical_resource_id", "", "resource_type",
					defs.get(rn).get("type"), "resource_status", "INIT_COMPLETE", "resource_status_reason", "", "updated_time", now()));
		}
		for (String rn : order) {
			ObjectNode rec = (ObjectNode) st.get("_res").get(rn);
			event(st, rec, "CREATE_IN_PROGRESS", "state changed");
			try {
				rec.put("physical_resource_id", make(r, st, rn, defs.get(rn)));
				event(st, rec, "CREATE_COMPLETE", "state changed");
			} catch (RuntimeException e) {
				String why = "resources." + rn + ": " + e.getMessage();
				event(st, rec, "CREATE_FAILED", why);
				try {
					// A failed create here always deletes what was already made, newest first.
					// Heat keeps a failed stack's resources unless rollback is asked for, because
					// disable_rollback defaults to true.
					for (String m : made(st)) remove(r, st, m);
				} catch (Fail ignored) {
					// what could not be removed shows DELETE_FAILED
				}
				return status(st, "CREATE_FAILED", "Resource CREATE failed: " + why);
			}
		}
		return status(st, "CREATE_COMPLETE", "Stack CREATE completed successfully");
	}

	/** Creation order: networks, subnets, ports, servers (what each may reference), then the recorded-only types; template order within a type. */
	private static List<String> order(JsonNode defs) {
		List<String> out = new ArrayList<>(), types = Arrays.asList("OS::Neutron::Net", "OS::Neutron::Subnet", "OS::Neutron::Port", SERVER);
		defs.fieldNames().forEachRemaining(out::add);
		// Order comes only from the resource type, never from depends_on or from get_resource
		// references as in Heat's dependency graph. (index + 5) % 5 gives Net 0, Subnet 1, Port 2
		// and Server 3, and any other type, whose index is -1, gets 4. The stable sort keeps
		// template order within a rank.
		out.sort(Comparator.comparingInt(rn -> (types.indexOf(s(defs.get(rn), "type")) + 5) % 5));
		return out;
	}

	private String make(Req r, ObjectNode st, String rn, JsonNode def) {
		String type = String.valueOf(s(def, "type")), kind = KINDS.get(type);
		JsonNode p = resolve(r, st, def.path("properties"));
		String name = p.hasNonNull("name") ? s(p, "name") : s(st, "stack_name") + "-" + rn + "-" + hex().substring(0, 12);
		ArrayNode list = a();
		if (type.equals(SERVER)) {
			for (JsonNode n : p.path("networks")) list.add(strip(o("uuid", ref(r, "networks", n, "network", "uuid"), "port", n.get("port"), "fixed_ip", n.get("fixed_ip"))));
			return s(c.nova.boot(r, strip(o("name", name, "imageRef", ref(r, "images", p, "image", "image"), "flavorRef", ref(r, "flavors", p, "flavor", "flavor"),
					"networks", p.has("networks") ? list : null, "metadata", p.get("metadata"), "key_name", p.get("key_name")))), "id");
		}
		// Any type other than the three Neutron ones and the server gets a fresh id and makes
		// nothing, where Heat would create it or reject a type it does not know.
		if (kind == null) return uuid();
		ObjectNode b = strip(o("name", name, "network_id", ref(r, "networks", p, "network", "network_id")));
		for (String k : ("admin_state_up shared cidr ip_version enable_dhcp dns_nameservers allocation_pools host_routes gateway_ip mac_address "
				+ "allowed_address_pairs device_id device_owner").split(" ")) if (p.has(k)) b.set(k, p.get(k));
		for (JsonNode f : p.path("fixed_ips")) list.add(strip(o("subnet_id", ref(r, "subnets", f, "subnet", "subnet_id"), "ip_address", f.get("ip_address"))));
		if (p.has("fixed_ips")) b.set("fixed_ips", list);
		return s(c.neutron.create(r, kind, b), "id");
	}

	/** The id given, or the id of the object of that name the tenant sees (the value itself when there is none). */
	private String ref(Req r, String kind, JsonNode props, String key, String altKey) {
		String v = props.hasNonNull(key) ? s(props, key) : s(props, altKey);
		ObjectNode n = v == null || s.table(kind).containsKey(v) ? null : s.first(kind, x -> is(x, "name", v) && (kind.equals("images") ? c.glance.visible(r, x)
				: kind.equals("flavors") || c.neutron.visible(r, kind, x)));
		return n == null ? v : s(n, "id");
	}

	private JsonNode resolve(Req r, ObjectNode st, JsonNode v) {
		if (v.isArray()) {
			ArrayNode out = a();
			v.forEach(x -> out.add(resolve(r, st, x)));
			return out;
		}
		if (!v.isObject()) return v;
		String fn = v.size() == 1 ? v.fieldNames().next() : "";
		if (fn.matches("get_param|get_resource|get_attr")) {
			JsonNode arg = resolve(r, st, v.get(fn)), path = arg.isArray() ? arg : a(arg);
			if (fn.equals("get_resource")) return walk(st.get("_res").path(arg.asText()).path("physical_resource_id"), path, 1);
			if (fn.equals("get_param")) return walk(st.get("_params").path(path.path(0).asText()), path, 1);
			return walk(attr(st, path.path(0).asText(), path.path(1).asText()), path, 2);
		}
		ObjectNode out = o();
		v.fields().forEachRemaining(e -> out.set(e.getKey(), resolve(r, st, e.getValue())));
		return out;
	}

	private static JsonNode walk(JsonNode n, JsonNode path, int from) {
		for (int i = from; i < path.size(); i++) n = n.isArray() ? n.path(path.get(i).asInt()) : n.path(path.get(i).asText());
		return n.isMissingNode() ? NullNode.instance : n;
	}

	/** A resource attribute: for servers first_address, networks, show or a field; for Neutron objects show or a field. */
	private JsonNode attr(ObjectNode st, String rn, String name) {
		JsonNode rec = st.get("_res").path(rn);
		String pid = s(rec, "physical_resource_id"), kind = KINDS.get(s(rec, "resource_type"));
		ObjectNode view;
		if (is(rec, "resource_type", SERVER) && s.table("servers").containsKey(pid)) {
			view = c.nova.view(s.table("servers").get(pid));
			ObjectNode nets = o();
			view.get("addresses").fields().forEachRemaining(e -> e.getValue().forEach(x -> nets.withArray(e.getKey()).add(x.get("addr"))));
			if (name.equals("networks")) return nets;
			if (name.equals("first_address")) return nets.size() == 0 ? TextNode.valueOf("") : nets.elements().next().path(0);
		} else if (kind != null && s.table(kind).containsKey(pid)) {
			view = c.neutron.view(kind, s.table(kind).get(pid));
		} else {
			return NullNode.instance;
		}
		return name.equals("show") ? view : view.path(name);
	}

	private static ArrayNode values(JsonNode n) {
		ArrayNode out = a();
		n.forEach(out::add);
		return out;
	}

	/** Names of the resources made and not yet deleted, last made first. */
	private static List<String> made(ObjectNode st) {
		List<String> out = new ArrayList<>();
		for (JsonNode e : st.get("_events"))
			if (is(e, "resource_status", "CREATE_COMPLETE") && !is(st.get("_res").get(s(e, "resource_name")), "resource_status", "DELETE_COMPLETE"))
				out.add(0, s(e, "resource_name"));
		return out;
	}

	private void event(ObjectNode st, ObjectNode rec, String status, String reason) {
		ObjectNode e = rec.put("resource_status", status).put("resource_status_reason", reason).put("updated_time", now()).deepCopy();
		e.remove("updated_time");
		((ArrayNode) st.get("_events")).add(e.put("id", uuid()).put("event_time", now()));
	}

	private static ObjectNode status(ObjectNode st, String status, String reason) {
		return st.put("stack_status", status).put("stack_status_reason", reason).put("updated_time", now());
	}

	/** Deletes what the resource made; an object already gone counts as deleted. */
	private void remove(Req r, ObjectNode st, String rn) {
		ObjectNode rec = (ObjectNode) st.get("_res").get(rn);
		String pid = s(rec, "physical_resource_id"), kind = KINDS.get(s(rec, "resource_type"));
		event(st, rec, "DELETE_IN_PROGRESS", "state changed");
		try {
			if (is(rec, "resource_type", SERVER) && s.table("servers").containsKey(pid)) c.nova.delete(r, s.table("servers").get(pid));
			else if (kind != null && s.table(kind).containsKey(pid)) c.neutron.delete(r, kind, s.table(kind).get(pid));
		} catch (Fail e) {
			event(st, rec, "DELETE_FAILED", e.getMessage());
			throw e;
		}
		event(st, rec, "DELETE_COMPLETE", "state changed");
	}

	private ObjectNode view(Req r, ObjectNode st) {
		ObjectNode v = pub(st), outputs = o();
		v.set("links", a(o("href", link(st), "rel", "self")));
		if (is(st, "stack_status", "CREATE_COMPLETE")) st.get("_template").path("outputs").fields().forEachRemaining(e -> outputs.set(e.getKey(),
				o("output_key", e.getKey(), "output_value", resolve(r, st, e.getValue().path("value")), "description", e.getValue().path("description").asText("No description given"))));
		v.set("outputs", values(outputs));
		return v;
	}
}
