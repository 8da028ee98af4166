/*
 * Runs an in-memory imitation of the InfluxDB 2.x HTTP API on localhost, in which one synchronized
 * handler routes each request by path. Requests go to line-protocol writes, a small Flux subset, a
 * small InfluxQL subset, predicate deletes, or generic list, get, create, patch and delete of
 * orgs, buckets, authorizations and users, all sharing the same maps. Unlike a real InfluxDB
 * server, nothing is written to disk.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.influxdb.client.JSON;
import com.influxdb.client.domain.Authorization;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.DeletePredicateRequest;
import com.influxdb.client.domain.Organization;
import com.influxdb.client.domain.Query;
import com.influxdb.client.domain.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * InfluxDB 的替身（stand-in），不是 InfluxDB：InfluxDB 2.x 在这些机器上拿不到。
 * 一个只在内存里保存数据的小 HTTP 服务，按 influxdb-client-java 发出的调用计算应答：
 * 写入行协议（/api/v2/write），Flux 的 from/range/filter（/api/v2/query，注释 CSV），
 * InfluxQL 的 SHOW TAG KEYS 与 SELECT（/query，CSV），删除（/api/v2/delete），
 * 以及组织、桶、授权、用户的管理（/api/v2/orgs、buckets、authorizations、users）。
 * 令牌不校验。JSON 用客户端自己的领域类和 Gson。
 * 启动：standin.InfluxDBStandIn [端口 8086] [组织 ipu] [用户 admin] [桶 ipu ipudb/autogen ...]
 */
public class InfluxDBStandIn {
	static final Gson GSON = new JSON().getGson();
	static final Map<String, Long> NANOS = Map.of("ns", 1L, "n", 1L, "us", 1000L, "u", 1000L, "ms", 1000_000L,
			"s", 1000_000_000L, "m", 60_000_000_000L, "h", 3600_000_000_000L, "d", 86400_000_000_000L, "w", 604800_000_000_000L);
	static final Pattern FROM = Pattern.compile("from\\(\\s*bucket\\s*:\\s*\"([^\"]+)\"\\s*\\)");
	static final Pattern RANGE = Pattern.compile("range\\(\\s*start\\s*:\\s*([^,)]+?)\\s*(?:,\\s*stop\\s*:\\s*([^,)]+?)\\s*)?\\)");
	static final Pattern FILTER = Pattern.compile("filter\\(\\s*fn\\s*:\\s*\\(\\s*r\\s*\\)\\s*=>\\s*(.+)\\)", Pattern.DOTALL);
	static final Pattern CONDITION = Pattern.compile("r(?:\\.(\\w+)|\\[\"([^\"]+)\"])\\s*==\\s*\"([^\"]*)\"");
	static final Pattern DURATION = Pattern.compile("(-?)(\\d+)(ns|us|ms|s|m|h|d|w)");
	static final Pattern SHOW_TAG_KEYS = Pattern.compile("(?i)show\\s+tag\\s+keys(?:\\s+on\\s+\"?([^\"\\s]+)\"?)?\\s+from\\s+\"?([^\"\\s]+)\"?");
	static final Pattern SELECT = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+\"?([^\"\\s]+)\"?(?:\\s+where\\s+(.+))?");
	static final Pattern TAG_EQUALS = Pattern.compile("\"?(\\w+)\"?\\s*=\\s*'([^']*)'");
	static final Pattern PREDICATE = Pattern.compile("\"?(\\w+)\"?\\s*=\\s*\"([^\"]*)\"");

	/** 一个点的一个字段 */
	record Row(String measurement, TreeMap<String, String> tags, String field, Object value, long time) {
		String series() {
			return measurement + tags + field;
		}
	}

	/** 带 HTTP 状态码的失败应答 */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	final HttpServer server;
	final User operator;
	final Map<String, Organization> orgs = new LinkedHashMap<>();
	final Map<String, Set<String>> members = new HashMap<>();
	final Map<String, Bucket> buckets = new LinkedHashMap<>();
	final Map<String, List<Row>> points = new HashMap<>();
	final Map<String, Authorization> authorizations = new LinkedHashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> passwords = new HashMap<>();
	long lastId = System.currentTimeMillis();

	public static void main(String[] args) throws IOException {
		String[] bucketNames = args.length > 3 ? List.of(args).subList(3, args.length).toArray(new String[0]) : new String[] { "ipu", "ipudb/autogen" };
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8086, args.length > 1 ? args[1] : "ipu", args.length > 2 ? args[2] : "admin", bucketNames);
		System.out.println("InfluxDB stand-in listening on http://localhost:" + (args.length > 0 ? args[0] : "8086"));
	}

	/** 像 InfluxDB 的 setup 一样建好用户、组织和桶，然后开始监听 */
	public static InfluxDBStandIn start(int port, String org, String user, String... bucketNames) throws IOException {
		return new InfluxDBStandIn(port, org, user, bucketNames);
	}

	InfluxDBStandIn(int port, String org, String user, String... bucketNames) throws IOException {
		operator = create(users, new User().name(user).status(User.StatusEnum.ACTIVE), User.class);
		Organization organization = create(orgs, new Organization().name(org), Organization.class);
		for (String name : bucketNames) {
			create(buckets, new Bucket().name(name).orgID(organization.getId()), Bucket.class);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * No API token is checked here, so requests without a valid token still succeed, where a real
	 * InfluxDB server answers 401; only the user password route reads the Authorization header.
	 */
	synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String type = "application/json", answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(params(body));
			}
			String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
			if (path.equals("/api/v2/write")) {
				write(params, body);
				code = 204;
				answer = "";
			} else if (path.equals("/api/v2/delete")) {
				delete(params, GSON.fromJson(body, DeletePredicateRequest.class));
				code = 204;
				answer = "";
			} else if (path.equals("/api/v2/query")) {
				type = "text/csv";
				answer = flux(GSON.fromJson(body, Query.class).getQuery());
			} else if (path.equals("/query")) {
				type = "application/csv";
				answer = influxQL(params);
			} else {
				Object result = admin(method, path.substring(1).split("/"), params, body, exchange.getRequestHeaders().getFirst("Authorization"));
				code = result == null ? 204 : method.equals("POST") ? 201 : 200;
				answer = result == null ? "" : GSON.toJson(result);
			}
		} catch (Fail e) {
			code = e.code;
			answer = error(e.code == 404 ? "not found" : e.code == 401 ? "unauthorized" : "invalid", e.getMessage());
		} catch (RuntimeException e) {
			code = 400;
			answer = error("invalid", String.valueOf(e.getMessage()));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", code >= 400 ? "application/json" : type);
		exchange.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static String error(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error.toString();
	}

	static Map<String, String> params(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	static long now() {
		Instant now = Instant.now();
		return now.getEpochSecond() * 1000_000_000L + now.getNano();
	}

	static String rfc3339(long nanos) {
		return Instant.ofEpochSecond(0, nanos).toString();
	}

	Bucket bucket(String name) {
		return buckets.values().stream().filter(b -> b.getName().equals(name)).findFirst().orElse(null);
	}

	List<Row> rows(String bucketName) {
		Bucket bucket = bucket(bucketName);
		if (bucket == null) {
			throw new Fail(404, "bucket \"" + bucketName + "\" not found");
		}
		return points.computeIfAbsent(bucket.getId(), id -> new ArrayList<>());
	}

	// ---------------------------------------------------------------- 写入（行协议）

	void write(Map<String, String> params, String body) {
		List<Row> rows = rows(params.get("bucket"));
		long scale = NANOS.get(params.getOrDefault("precision", "ns")), now = now();
		for (String line : body.split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				List<String> parts = split(line, ' ');
				List<String> key = split(parts.get(0), ',');
				TreeMap<String, String> tags = new TreeMap<>();
				for (String tag : key.subList(1, key.size())) {
					int eq = indexOfEquals(tag);
					tags.put(unescape(tag.substring(0, eq)), unescape(tag.substring(eq + 1)));
				}
				long time = parts.size() > 2 ? Long.parseLong(parts.get(2)) * scale : now;
				// Field types are not tracked per series, so a write that changes the type of an
				// existing field is stored, whereas a real InfluxDB server rejects such a field
				// type conflict.
				for (String field : split(parts.get(1), ',')) {
					int eq = indexOfEquals(field);
					Row row = new Row(unescape(key.get(0)), tags, unescape(field.substring(0, eq)), value(field.substring(eq + 1)), time);
					rows.removeIf(old -> old.time() == time && old.series().equals(row.series()));
					rows.add(row);
				}
			} catch (RuntimeException e) {
				throw new Fail(400, "unable to parse '" + line + "': " + e.getMessage());
			}
		}
	}

	/** 在不被转义、不在引号中的 separator 处切开 */
	static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == separator && !quoted) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	static int indexOfEquals(String pair) {
		for (int i = 0; i < pair.length(); i++) {
			if (pair.charAt(i) == '\\') {
				i++;
			} else if (pair.charAt(i) == '=') {
				return i;
			}
		}
		throw new IllegalArgumentException("missing '=' in " + pair);
	}

	static String unescape(String text) {
		return text.replaceAll("\\\\(.)", "$1");
	}

	static Object value(String text) {
		if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 1) {
			return unescape(text.substring(1, text.length() - 1));
		}
		if (text.matches("-?\\d+[iu]")) {
			// A trailing u is parsed as a signed long and later reported as long, while InfluxDB
			// stores such values as unsigned 64-bit integers, so values above the signed range
			// fail here.
			return Long.parseLong(text.substring(0, text.length() - 1));
		}
		if (text.matches("t|T|true|True|TRUE|f|F|false|False|FALSE")) {
			return text.toLowerCase().startsWith("t");
		}
		return Double.parseDouble(text);
	}

	// ---------------------------------------------------------------- Flux

	String flux(String flux) {
		String bucketName = null;
		Long start = null, stop = now();
		List<String[]> conditions = new ArrayList<>();
		// Only pipelines built from from, range and filter stages are accepted, and filter only
		// takes string equality on a column, joined by and. Any other Flux function, such as
		// aggregateWindow or pivot, gets 400 here, while real Flux runs it.
		for (String stage : flux.trim().split("\\|>")) {
			Matcher m;
			if ((m = FROM.matcher(stage.trim())).matches()) {
				bucketName = m.group(1);
			} else if ((m = RANGE.matcher(stage.trim())).matches()) {
				start = time(m.group(1));
				stop = m.group(2) == null ? stop : time(m.group(2));
			} else if ((m = FILTER.matcher(stage.trim())).matches()) {
				for (String condition : m.group(1).trim().split("\\s+and\\s+")) {
					Matcher c = CONDITION.matcher(condition.trim());
					if (!c.matches()) {
						throw new Fail(400, "unsupported Flux filter: " + condition.trim());
					}
					conditions.add(new String[] { c.group(1) == null ? c.group(2) : c.group(1), c.group(3) });
				}
			} else {
				throw new Fail(400, "unsupported Flux: " + stage.trim());
			}
		}
		if (bucketName == null || start == null) {
			throw new Fail(400, "Flux needs from(bucket: ...) and range(start: ...)");
		}
		long from = start, to = stop;
		Map<String, List<Row>> tables = new TreeMap<>();
		rows(bucketName).stream().filter(r -> r.time() >= from && r.time() < to)
				.filter(r -> conditions.stream().allMatch(c -> c[1].equals(c[0].equals("_measurement") ? r.measurement() : c[0].equals("_field") ? r.field() : r.tags().get(c[0]))))
				.sorted((a, b) -> Long.compare(a.time(), b.time()))
				.forEach(r -> tables.computeIfAbsent(r.series(), s -> new ArrayList<>()).add(r));
		StringBuilder csv = new StringBuilder();
		int table = 0;
		for (List<Row> rows : tables.values()) {
			Row first = rows.get(0);
			String tagTypes = ",string".repeat(first.tags().size());
			csv.append("#datatype,string,long,dateTime:RFC3339,dateTime:RFC3339,dateTime:RFC3339,").append(dataType(first.value()))
					.append(",string,string").append(tagTypes).append('\n');
			csv.append("#group,false,false,true,true,false,false,true,true").append(tagTypes.replace("string", "true")).append('\n');
			csv.append("#default,_result,,,,,,,").append(tagTypes.replace("string", "")).append('\n');
			csv.append(",result,table,_start,_stop,_time,_value,_field,_measurement");
			first.tags().keySet().forEach(tag -> csv.append(',').append(csv(tag)));
			csv.append('\n');
			for (Row row : rows) {
				csv.append(",,").append(table).append(',').append(rfc3339(from)).append(',').append(rfc3339(to)).append(',').append(rfc3339(row.time()))
						.append(',').append(csv(String.valueOf(row.value()))).append(',').append(csv(row.field())).append(',').append(csv(row.measurement()));
				row.tags().values().forEach(tag -> csv.append(',').append(csv(tag)));
				csv.append('\n');
			}
			csv.append('\n');
			table++;
		}
		return csv.toString();
	}

	static long time(String text) {
		Matcher m = DURATION.matcher(text);
		if (m.matches()) {
			return now() + (m.group(1).isEmpty() ? 1 : -1) * Long.parseLong(m.group(2)) * NANOS.get(m.group(3));
		}
		return nanos(OffsetDateTime.parse(text.replace("\"", "")));
	}

	static long nanos(OffsetDateTime time) {
		return time.toEpochSecond() * 1000_000_000L + time.getNano();
	}

	static String dataType(Object value) {
		return value instanceof Double ? "double" : value instanceof Long ? "long" : value instanceof Boolean ? "boolean" : "string";
	}

	static String csv(String value) {
		return value.matches(".*[,\"\\r\\n].*") ? '"' + value.replace("\"", "\"\"") + '"' : value;
	}

	// ---------------------------------------------------------------- InfluxQL

	String influxQL(Map<String, String> params) {
		String ql = params.getOrDefault("q", "").trim(), db = params.get("db");
		Matcher show = SHOW_TAG_KEYS.matcher(ql), select = SELECT.matcher(ql);
		// Only SHOW TAG KEYS and a plain SELECT with tag equality in WHERE are understood. Time
		// conditions, functions, GROUP BY and LIMIT, which real InfluxQL accepts, are not
		// supported here.
		if (show.matches()) {
			db = show.group(1) == null ? db : show.group(1);
			String measurement = show.group(2);
			Set<String> keys = new TreeSet<>();
			legacyRows(db, params.get("rp")).stream().filter(r -> r.measurement().equals(measurement)).forEach(r -> keys.addAll(r.tags().keySet()));
			return keys.isEmpty() ? "" : "name,tags,tagKey\n" + keys.stream().map(k -> csv(measurement) + ",," + csv(k) + "\n").collect(Collectors.joining());
		}
		if (!select.matches()) {
			throw new Fail(400, "unsupported InfluxQL: " + ql);
		}
		String measurement = select.group(2);
		Map<String, String> where = new HashMap<>();
		if (select.group(3) != null) {
			for (String condition : select.group(3).trim().split("(?i)\\s+and\\s+")) {
				Matcher c = TAG_EQUALS.matcher(condition.trim());
				if (!c.matches()) {
					throw new Fail(400, "unsupported InfluxQL condition: " + condition.trim());
				}
				where.put(c.group(1), c.group(2));
			}
		}
		Map<String, Map<String, Object>> lines = new LinkedHashMap<>();
		Set<String> columns = new TreeSet<>();
		legacyRows(db, params.get("rp")).stream().filter(r -> r.measurement().equals(measurement))
				.filter(r -> where.entrySet().stream().allMatch(e -> e.getValue().equals(r.tags().get(e.getKey()))))
				.sorted((a, b) -> Long.compare(a.time(), b.time())).forEach(r -> {
					Map<String, Object> line = lines.computeIfAbsent(r.time() + "" + r.tags(), k -> new HashMap<>(r.tags()));
					line.put("time", r.time());
					line.put(r.field(), r.value());
					columns.addAll(r.tags().keySet());
					columns.add(r.field());
				});
		List<String> selected = select.group(1).trim().equals("*") ? new ArrayList<>(columns)
				: List.of(select.group(1).trim().replace("\"", "").split("\\s*,\\s*"));
		long scale = NANOS.get(params.getOrDefault("epoch", "ns"));
		StringBuilder csv = new StringBuilder(lines.isEmpty() ? "" : "name,tags,time," + selected.stream().map(InfluxDBStandIn::csv).collect(Collectors.joining(",")) + "\n");
		for (Map<String, Object> line : lines.values()) {
			csv.append(csv(measurement)).append(",,").append((Long) line.get("time") / scale);
			selected.forEach(column -> csv.append(',').append(line.containsKey(column) ? csv(String.valueOf(line.get(column))) : ""));
			csv.append('\n');
		}
		return csv.toString();
	}

	/** 1.x 的 db 与 rp 对应名为 db 的桶，否则为 db/rp 的桶，rp 缺省为 autogen */
	List<Row> legacyRows(String db, String rp) {
		return rows(bucket(db) != null ? db : db + "/" + (rp == null || rp.isEmpty() ? "autogen" : rp));
	}

	// ---------------------------------------------------------------- 删除

	void delete(Map<String, String> params, DeletePredicateRequest request) {
		Map<String, String> predicate = new HashMap<>();
		if (request.getPredicate() != null && !request.getPredicate().isBlank()) {
			for (String condition : request.getPredicate().trim().split("\\s+(?i)and\\s+")) {
				Matcher c = PREDICATE.matcher(condition.trim());
				if (!c.matches()) {
					throw new Fail(400, "unsupported delete predicate: " + condition.trim());
				}
				predicate.put(c.group(1), c.group(2));
			}
		}
		long start = nanos(request.getStart()), stop = nanos(request.getStop());
		rows(params.get("bucket")).removeIf(r -> r.time() >= start && r.time() <= stop && predicate.entrySet().stream()
				.allMatch(e -> e.getValue().equals(e.getKey().equals("_measurement") ? r.measurement() : r.tags().get(e.getKey()))));
	}

	// ---------------------------------------------------------------- 管理：组织、桶、授权、用户

	Object admin(String method, String[] path, Map<String, String> params, String body, String credentials) {
		if (path.length < 3 || !path[0].equals("api") || !path[1].equals("v2")) {
			throw new Fail(404, "path not found");
		}
		String id = path.length > 3 ? path[3] : null;
		switch (path[2]) {
		case "orgs":
			if (path.length > 4 && path[4].equals("members")) {
				return members(method, orgs.get(id) == null ? null : members.computeIfAbsent(id, k -> new LinkedHashSet<>()), path.length > 5 ? path[5] : null, body);
			}
			if (method.equals("DELETE") && orgs.containsKey(id)) {
				buckets.values().removeIf(b -> id.equals(b.getOrgID()));
			}
			return resource(method, orgs, id, body, Organization.class, "orgs", o -> true, o -> {
			});
		case "buckets":
			String orgID = params.containsKey("org") ? orgs.values().stream().filter(o -> o.getName().equals(params.get("org"))).map(Organization::getId).findFirst().orElse("")
					: params.get("orgID");
			return resource(method, buckets, id, body, Bucket.class, "buckets",
					b -> (orgID == null || orgID.equals(b.getOrgID())) && (!params.containsKey("name") || params.get("name").equals(b.getName())),
					b -> b.addProperty("type", "user"));
		case "authorizations":
			return resource(method, authorizations, id, body, Authorization.class, "authorizations",
					a -> (!params.containsKey("orgID") || params.get("orgID").equals(a.getOrgID())) && (!params.containsKey("user") || params.get("user").equals(a.getUser())),
					a -> {
						String userID = a.has("userID") ? a.get("userID").getAsString() : operator.getId();
						// Tokens are random UUID strings that no later request is checked against,
						// unlike real InfluxDB tokens, which gate access.
						a.addProperty("token", UUID.randomUUID().toString());
						a.addProperty("userID", userID);
						a.addProperty("user", users.containsKey(userID) ? users.get(userID).getName() : null);
						a.addProperty("org", orgs.containsKey(a.get("orgID").getAsString()) ? orgs.get(a.get("orgID").getAsString()).getName() : null);
						if (!a.has("status")) {
							a.addProperty("status", "active");
						}
					});
		case "users":
			if (path.length > 4 && path[4].equals("password") && users.containsKey(id)) {
				String basic = "Basic " + Base64.getEncoder().encodeToString((users.get(id).getName() + ":" + passwords.get(id)).getBytes(StandardCharsets.UTF_8));
				if (passwords.containsKey(id) && !basic.equals(credentials)) {
					throw new Fail(401, "your username or password is incorrect");
				}
				passwords.put(id, JsonParser.parseString(body).getAsJsonObject().get("password").getAsString());
				return null;
			}
			if (method.equals("DELETE")) {
				passwords.remove(id);
			}
			return resource(method, users, id, body, User.class, "users", u -> true, u -> {
				if (!u.has("status")) {
					u.addProperty("status", "active");
				}
			});
		default:
			throw new Fail(404, "path not found");
		}
	}

	/** 一类资源的列表、按 id 读取、新建、PATCH 更新与删除 */
	<T> Object resource(String method, Map<String, T> store, String id, String body, Class<T> type, String listName, Predicate<T> filter,
			Consumer<JsonObject> defaults) {
		if (id == null && method.equals("GET")) {
			return Map.of(listName, store.values().stream().filter(filter).collect(Collectors.toList()));
		}
		if (id == null && method.equals("POST")) {
			JsonObject created = JsonParser.parseString(body).getAsJsonObject();
			defaults.accept(created);
			return create(store, created, type);
		}
		T old = store.get(id);
		if (old == null) {
			throw new Fail(404, type.getSimpleName() + " \"" + id + "\" not found");
		}
		switch (method) {
		case "GET":
			return old;
		case "PATCH":
			JsonObject merged = GSON.toJsonTree(old).getAsJsonObject();
			JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
			store.put(id, GSON.fromJson(merged, type));
			return store.get(id);
		case "DELETE":
			store.remove(id);
			return null;
		default:
			throw new Fail(405, method + " not allowed");
		}
	}

	<T> T create(Map<String, T> store, Object value, Class<T> type) {
		JsonElement tree = GSON.toJsonTree(value);
		String id = String.format("%016x", ++lastId);
		tree.getAsJsonObject().addProperty("id", id);
		store.put(id, GSON.fromJson(tree, type));
		return store.get(id);
	}

	Object members(String method, Set<String> memberIds, String userId, String body) {
		if (memberIds == null) {
			throw new Fail(404, "organization not found");
		}
		switch (method) {
		case "GET":
			return Map.of("users", memberIds.stream().map(this::member).collect(Collectors.toList()));
		case "POST":
			String newId = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
			if (!users.containsKey(newId)) {
				throw new Fail(404, "user \"" + newId + "\" not found");
			}
			memberIds.add(newId);
			return member(newId);
		default:
			memberIds.remove(userId);
			return null;
		}
	}

	JsonObject member(String userId) {
		JsonObject member = GSON.toJsonTree(users.get(userId)).getAsJsonObject();
		member.addProperty("role", "member");
		return member;
	}
}
