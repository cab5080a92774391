// Stand-in OpenStack controller (not OpenStack): in-memory tables plus the JSON, request and response helpers of all services.
package openstack.standin;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.*;

/**
 * Keeps each resource as a Jackson ObjectNode in in-memory tables, one per kind and keyed by id,
 * so nothing outlives the process, unlike OpenStack's database-backed services. Static helpers
 * build JSON bodies and parse IPv4 CIDRs. Req and Res wrap a JDK HttpExchange, and Fail carries an
 * error response shaped according to the request's first path segment.
 */
final class Store {
	static final ObjectMapper JSON = new ObjectMapper();
	private static final JsonNodeFactory F = JsonNodeFactory.instance;
	final String base;
	private final Map<String, Map<String, ObjectNode>> tables = new HashMap<>();

	Store(String base) {
		this.base = base;
	}

	Map<String, ObjectNode> table(String kind) {
		return tables.computeIfAbsent(kind, k -> new LinkedHashMap<>());
	}

	ObjectNode add(String kind, ObjectNode n) {
		table(kind).put(n.get("id").asText(), n);
		return n;
	}

	List<ObjectNode> all(String kind, Predicate<ObjectNode> p) {
		List<ObjectNode> out = new ArrayList<>();
		for (ObjectNode n : table(kind).values()) if (p.test(n)) out.add(n);
		return out;
	}

	ObjectNode first(String kind, Predicate<ObjectNode> p) {
		List<ObjectNode> l = all(kind, p);
		return l.isEmpty() ? null : l.get(0);
	}

	static String uuid() {
		return UUID.randomUUID().toString();
	}

	static String hex() {
		return uuid().replace("-", "");
	}

	static String iso(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static String now() {
		return iso(System.currentTimeMillis());
	}

	static JsonNode node(Object v) {
		if (v == null) return F.nullNode();
		if (v instanceof JsonNode) return (JsonNode) v;
		return v instanceof String ? F.textNode((String) v) : JSON.valueToTree(v);
	}

	static ObjectNode o(Object... kv) {
		ObjectNode n = F.objectNode();
		for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], node(kv[i + 1]));
		return n;
	}

	static ArrayNode a(Object... items) {
		ArrayNode n = F.arrayNode();
		for (Object i : items) n.add(node(i));
		return n;
	}

	static <T> ArrayNode map(Collection<T> items, Function<T, ? extends JsonNode> f) {
		ArrayNode n = F.arrayNode();
		for (T i : items) n.add(f.apply(i));
		return n;
	}

	static Res ok(Object... kv) {
		return Res.json(200, o(kv));
	}

	static String s(JsonNode n, String field) {
		JsonNode v = n == null ? null : n.get(field);
		return v == null || v.isNull() ? null : v.asText();
	}

	static boolean is(JsonNode n, String field, Object value) {
		return String.valueOf(value).equals(s(n, field));
	}

	/** Copy without the internal "_" fields. */
	static ObjectNode pub(ObjectNode n) {
		ObjectNode c = n.deepCopy();
		for (Iterator<String> it = c.fieldNames(); it.hasNext(); ) if (it.next().startsWith("_")) it.remove();
		return c;
	}

	static ObjectNode strip(ObjectNode n) {
		for (Iterator<JsonNode> it = n.elements(); it.hasNext(); ) if (it.next().isNull()) it.remove();
		return n;
	}

	static void defaults(ObjectNode n, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) if (!n.has((String) kv[i])) n.set((String) kv[i], node(kv[i + 1]));
	}

	static long ip(String s) {
		String[] p = s.split("\\.");
		if (p.length != 4) throw new IllegalArgumentException(s);
		long v = 0;
		for (String x : p) {
			int b = Integer.parseInt(x);
			if (b < 0 || b > 255) throw new IllegalArgumentException(s);
			v = v << 8 | b;
		}
		return v;
	}

	static String ip(long v) {
		return (v >> 24 & 255) + "." + (v >> 16 & 255) + "." + (v >> 8 & 255) + "." + (v & 255);
	}

	/** {network address, size, prefix length} of an IPv4 CIDR. */
	static long[] cidr(String text) {
		String[] p = text.split("/");
		int bits = Integer.parseInt(p[1]);
		if (p.length != 2 || bits < 0 || bits > 30) throw new IllegalArgumentException(text);
		long size = 1L << (32 - bits);
		return new long[]{ip(p[0]) & ~(size - 1) & 0xffffffffL, size, bits};
	}

	static boolean inside(String cidr, String addr) {
		try {
			long[] c = cidr(cidr);
			return ip(addr) >= c[0] && ip(addr) < c[0] + c[1];
		} catch (RuntimeException e) {
			return false;
		}
	}

	@SuppressWarnings("serial")
	static final class Fail extends RuntimeException {
		final Res res;

		Fail(String msg, Res res) {
			super(msg, null, false, false);
			this.res = res;
		}
	}

	static final class Req {
		final String method, path, style;
		final Headers headers;
		final byte[] body;
		final Map<String, List<String>> query = new LinkedHashMap<>();
		List<String> p = Collections.emptyList();
		String user, tenant;
		boolean admin;

		Req(HttpExchange x) throws IOException {
			method = x.getRequestMethod();
			path = x.getRequestURI().getPath();
			headers = x.getRequestHeaders();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			for (int n; (n = x.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
			body = out.toByteArray();
			String raw = x.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				String[] e = (kv + "=").split("=", 2);
				query.computeIfAbsent(URLDecoder.decode(e[0], "UTF-8"), k -> new ArrayList<>()).add(URLDecoder.decode(e[1].replaceAll("=$", ""), "UTF-8"));
			}
			style = (path + "/x").split("/")[1];
		}

		/** A request made by the controller itself, as the given user and tenant. */
		Req(String style, String user, String tenant) {
			method = path = "";
			this.style = style;
			headers = new Headers();
			body = new byte[0];
			this.user = user;
			this.tenant = tenant;
			admin = true;
		}

		String p(int i) {
			return p.get(i);
		}

		String q(String k) {
			List<String> v = query.get(k);
			return v == null ? null : v.get(0);
		}

		JsonNode json() {
			try {
				JsonNode n = body.length == 0 ? null : JSON.readTree(body);
				return n == null ? F.objectNode() : n;
			} catch (IOException e) {
				throw err(400, "BadRequest", "Malformed request body: " + e.getMessage());
			}
		}

		ObjectNode obj(String root) {
			JsonNode n = json().get(root);
			if (n == null || !n.isObject()) throw err(400, "BadRequest", "Request body must contain a '" + root + "' object.");
			return (ObjectNode) n;
		}

		/** An error shaped like Nova's or Neutron's for those, like Keystone's (which Heat's resembles) for the others. */
		Fail err(int code, String type, String msg) {
			String nova = code == 400 ? "badRequest" : code == 404 ? "itemNotFound" : code == 409 ? "conflictingRequest" : code == 403 ? "forbidden"
					: "computeFault";
			return new Fail(msg, Res.json(code, style.equals("compute") ? o(nova, o("message", msg, "code", code))
					: style.equals("network") ? o("NeutronError", o("type", type, "message", msg, "detail", ""))
					: o("error", o("message", msg, "code", code, "title", type))));
		}
	}

	static final class Res {
		final int code;
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int code) {
			this.code = code;
		}

		static Res json(int code, JsonNode n) {
			try {
				Res r = new Res(code).header("Content-Type", "application/json");
				r.body = JSON.writeValueAsBytes(n);
				return r;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		Res header(String k, Object v) {
			headers.put(k, String.valueOf(v));
			return this;
		}

		void send(HttpExchange x) throws IOException {
			for (Map.Entry<String, String> e : headers.entrySet()) x.getResponseHeaders().add(e.getKey(), e.getValue());
			boolean none = body.length == 0 || code == 204 || x.getRequestMethod().equals("HEAD");
			x.sendResponseHeaders(code, none ? -1 : body.length);
			if (!none) x.getResponseBody().write(body);
			x.close();
		}
	}
}
