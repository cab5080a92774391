// Stand-in OpenStack controller (not OpenStack): Glance v1 images (x-image-meta-* headers, bytes kept in memory) and Ceilometer v2 samples.
package openstack.standin;

import static openstack.standin.Store.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.*;

final class GlanceCeilometer {
	private static final String P = "/image/v1/images", METER = "/metering/v2/meters/*";
	private final Store s;
	private final Map<String, byte[]> data = new HashMap<>();

	GlanceCeilometer(StandInController c) {
		s = c.store;
		c.on("GET", P + "/detail", r -> list(r, true));
		c.on("GET", P, r -> list(r, false));
		c.on("POST", P, r -> Res.json(201, o("image", pub(save(r, o("id", uuid(), "status", "queued", "size", 0, "is_public", false, "min_disk", 0,
				"min_ram", 0, "owner", r.tenant, "protected", false, "created_at", now(), "properties", o()))))));
		c.on("HEAD", P + "/*", r -> meta(new Res(200), image(r)));
		c.on("GET", P + "/*", r -> {
			ObjectNode i = image(r);
			if (!data.containsKey(s(i, "id"))) throw r.err(404, "NotFound", "Image " + s(i, "id") + " has no data.");
			Res res = meta(new Res(200), i).header("Content-Type", "application/octet-stream");
			res.body = data.get(s(i, "id"));
			return res;
		});
		c.on("PUT", P + "/*", r -> ok("image", pub(save(r, image(r).deepCopy()))));
		c.on("DELETE", P + "/*", r -> {
			s.table("images").remove(r.p(0), image(r));
			data.remove(r.p(0));
			return new Res(200);
		});
		c.on("POST", METER, this::addSamples);
		c.on("GET", METER, this::samples);
	}

	boolean visible(Req r, ObjectNode i) {
		return r.admin || i.get("is_public").asBoolean() || is(i, "owner", r.tenant);
	}

	private ObjectNode image(Req r) {
		ObjectNode i = s.table("images").get(r.p(0));
		if (i == null || !visible(r, i)) throw r.err(404, "NotFound", "No image found with ID " + r.p(0));
		return i;
	}

	/** Applies the x-image-meta-* headers and, for an octet-stream body, the image data; stores the result. */
	private ObjectNode save(Req r, ObjectNode i) throws Exception {
		// Only the headers matched below are read. x-image-meta-location, x-image-meta-copy-from
		// and x-image-meta-size are dropped, so unlike Glance v1 an image gets data only from an
		// octet-stream body.
		for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
			String k = h.getKey().toLowerCase(Locale.ROOT), v = h.getValue().get(0);
			if (!k.startsWith("x-image-meta-")) continue;
			k = k.substring(13);
			if (k.startsWith("property-")) ((ObjectNode) i.get("properties")).put(k.substring(9), v);
			else if (k.matches("is_public|protected")) i.put(k, Boolean.parseBoolean(v));
			else if (k.matches("min_disk|min_ram")) i.put(k, v.matches("\\d+") ? Long.parseLong(v) : 0);
			else if (k.matches("name|disk_format|container_format|owner")) i.put(k, v);
		}
		if (String.valueOf(r.headers.getFirst("Content-Type")).startsWith("application/octet-stream")) {
			if (!is(i, "status", "queued")) throw r.err(409, "Conflict", "Cannot upload to an unqueued image");
			StringBuilder md5 = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(r.body)) md5.append(String.format("%02x", x));
			data.put(s(i, "id"), r.body);
			i.put("size", r.body.length).put("checksum", md5.toString()).put("status", "active");
		}
		return s.add("images", i.put("updated_at", now()));
	}

	private static Res meta(Res res, ObjectNode i) {
		for (Iterator<Map.Entry<String, JsonNode>> it = i.fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> e = it.next();
			if (e.getValue().isValueNode() && !e.getValue().isNull()) res.header("x-image-meta-" + e.getKey(), e.getValue().asText());
		}
		return res;
	}

	/** Newest first, paged like Glance: limit (default 25) and marker (the last id of the previous page). */
	private Res list(Req r, boolean detail) {
		List<ObjectNode> all = s.all("images", i -> visible(r, i));
		Collections.reverse(all);
		int from = 0, limit = String.valueOf(r.q("limit")).matches("\\d+") ? Math.min(1000, Integer.parseInt(r.q("limit"))) : 25;
		while (r.q("marker") != null && from < all.size() && !is(all.get(from), "id", r.q("marker"))) from++;
		if (r.q("marker") != null && from++ == all.size()) throw r.err(400, "BadRequest", "Invalid marker. Image " + r.q("marker") + " could not be found.");
		return ok("images", map(all.subList(from, Math.min(all.size(), from + limit)), i -> detail ? pub(i) : o("id", i.get("id"), "name", i.get("name"),
				"disk_format", i.get("disk_format"), "container_format", i.get("container_format"), "size", i.get("size"), "checksum", i.get("checksum"))));
	}

	private Res addSamples(Req r) {
		String now = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"));
		ArrayNode out = a();
		for (JsonNode x : r.json().isArray() ? r.json() : a(r.json())) {
			if (!String.valueOf(s(x, "counter_type")).matches("gauge|delta|cumulative") || !x.path("counter_volume").isNumber() || !x.hasNonNull("resource_id"))
				throw r.err(400, "BadRequest", "A sample needs counter_type (gauge, delta or cumulative), counter_volume and resource_id.");
			ObjectNode sample = ((ObjectNode) x.deepCopy()).put("counter_name", r.p(0)).put("recorded_at", now).put("message_id", uuid());
			defaults(sample, "project_id", r.tenant, "user_id", r.user, "source", "openstack", "timestamp", now, "resource_metadata", o());
			time(r, s(sample, "timestamp"));
			out.add(sample);
		}
		for (JsonNode x : out) s.table("samples").put(s(x, "message_id"), (ObjectNode) x);
		return Res.json(201, out);
	}

	/** The meter's samples matching the q.field/q.op/q.value triples, newest first. */
	private Res samples(Req r) {
		// Ceilometer's limit parameter is never read, so every matching sample is returned.
		List<ObjectNode> out = s.all("samples", x -> is(x, "counter_name", r.p(0)) && (r.admin || is(x, "project_id", r.tenant)));
		List<String> f = r.query.getOrDefault("q.field", new ArrayList<>()), op = r.query.get("q.op"), v = r.query.get("q.value");
		for (int i = 0; i < f.size(); i++) {
			String field = f.get(i), o = op != null && op.size() > i ? op.get(i) : "eq", value = v != null && v.size() > i ? v.get(i) : "";
			out.removeIf(x -> {
				// Fields other than timestamp compare as text, so a counter_volume of 10 counts as
				// below 9. Ceilometer converts the value by its type before comparing.
				int cmp = field.equals("timestamp") ? time(r, s(x, field)).compareTo(time(r, value)) : x.path(field).asText().compareTo(value);
				return !(o.equals("lt") ? cmp < 0 : o.equals("le") ? cmp <= 0 : o.equals("gt") ? cmp > 0 : o.equals("ge") ? cmp >= 0 : o.equals("ne") ? cmp != 0 : cmp == 0);
			});
		}
		out.sort((x, y) -> time(r, s(y, "timestamp")).compareTo(time(r, s(x, "timestamp"))));
		return Res.json(200, map(out, x -> x));
	}

	/** Ceilometer's naive UTC timestamps, or ISO 8601 ones with Z or an offset. */
	private static Instant time(Req r, String t) {
		try {
			TemporalAccessor a = DateTimeFormatter.ISO_DATE_TIME.parseBest(t.trim().replace(' ', 'T').replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2"),
					OffsetDateTime::from, LocalDateTime::from);
			return a instanceof OffsetDateTime ? ((OffsetDateTime) a).toInstant() : ((LocalDateTime) a).toInstant(ZoneOffset.UTC);
		} catch (RuntimeException e) {
			throw r.err(400, "BadRequest", "Invalid timestamp '" + t + "'.");
		}
	}
}
