/*
 * Drives IInfluxDbRW against the server started by StandIn, using connections that InfluxDBFactory
 * builds from configuration or from a JMap. It writes through maps, Point, line protocol and
 * annotated POJOs. It reads back with Flux, InfluxQL and handler callbacks, deletes by predicate,
 * and checks how clients are cached and closed. All tests share one server, so each uses its own
 * measurement name. Most tests write at the fixed instant T and read back through flux, whose
 * window contains T. Results are compared as lists of column values in row order.
 */
package com.ai.ipu.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.data.JMap;
import com.ai.ipu.data.impl.JsonMap;
import com.influxdb.annotations.Column;
import com.influxdb.annotations.Measurement;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

public class IpuInfluxDBTest {
	/**
	 * T carries milliseconds (.123). Writes at second precision therefore read back as T cut to
	 * whole seconds, while millisecond and nanosecond writes keep it exactly.
	 */
	static final Instant T = Instant.parse("2024-01-01T00:00:00.123Z");

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Builds the Flux text for one measurement in one bucket over a two-day window that contains
	 * T. The names are pasted in unescaped, so they must not contain double quotes.
	 */
	static List<Map<String, Object>> flux(IInfluxDbRW rw, String bucket, String measurement) throws Exception {
		return rw.queryFlux("from(bucket: \"" + bucket + "\") |> range(start: 2023-12-31T00:00:00Z, stop: 2024-01-02T00:00:00Z)"
				+ " |> filter(fn: (r) => r._measurement == \"" + measurement + "\")");
	}

	/**
	 * Takes one column from each row, keeping row order and giving null where a row lacks that
	 * column.
	 */
	static List<Object> values(List<Map<String, Object>> rows, String column) {
		return rows.stream().map(row -> row.get(column)).collect(Collectors.toList());
	}

	/**
	 * Parameters for an influxdbV1 connection, given as a JMap instead of read from configuration.
	 * db and rp are the database and retention policy that the other V1 tests read back as bucket
	 * ipudb/autogen.
	 */
	static JMap v1Settings() {
		JMap param = new JsonMap();
		param.put("connectType", "influxdbV1");
		param.put("urls", "http://localhost:8086");
		param.put("username", "admin");
		param.put("password", "admin");
		param.put("db", "ipudb");
		param.put("rp", "autogen");
		return param;
	}

	@Test
	public void writePointFromMapsWithDateAndFromPoint() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// The Date is written at MS precision, so T's .123 survives and the row time equals T.
		rw.writePoint("cpu", Map.of("host", "a"), Map.of("load", 0.5), WritePrecision.MS, Date.from(T));
		// A Point carries its own precision, here NS. The long 7L reads back as a Long, while 0.5
		// reads back as a Double.
		rw.writePoint(Point.measurement("cpu").addTag("host", "b").addField("load", 7L).time(T, WritePrecision.NS));

		List<Map<String, Object>> rows = flux(rw, "ipu", "cpu");
		assertEquals(List.of("a", "b"), values(rows, "host"));
		assertEquals(List.of(0.5, 7L), values(rows, "_value"));
		assertEquals(List.of(T, T), values(rows, "_time"));
	}

	@Test
	public void writeLineProtocolForOneRecordListsAndRaw() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// At S precision T loses its milliseconds. The integer 1 from the field map reads back as
		// 1.0, so the map forms write numbers as floats.
		rw.writeLineProtocol("lp", Map.of("host", "a"), Map.of("v", 1), WritePrecision.S, Date.from(T));
		// In the list form, the i-th measurement, tag map, field map and date together make one
		// line.
		rw.writeLineProtocol(List.of("lp", "lp"), List.of(Map.of("host", "b"), Map.of("host", "c")), List.of(Map.of("v", 2), Map.of("v", 3)),
				WritePrecision.MS, List.of(Date.from(T), Date.from(T)));
		// The raw text is at microsecond precision, so each timestamp is the epoch milliseconds
		// times 1000. 4i reads back as the Long 4, and a quoted string field may hold a comma and
		// a space.
		rw.writeLineProtocol(WritePrecision.US, "lp,host=d v=4i " + T.toEpochMilli() * 1000 + "\nlp,host=e v=\"five, 5\" " + T.toEpochMilli() * 1000);

		List<Map<String, Object>> rows = flux(rw, "ipu", "lp");
		assertEquals(List.of("a", "b", "c", "d", "e"), values(rows, "host"));
		assertEquals(List.of(1.0, 2.0, 3.0, 4L, "five, 5"), values(rows, "_value"));
		// Only the first row's time is checked: it is T cut to whole seconds.
		assertEquals(Instant.parse("2024-01-01T00:00:00Z"), rows.get(0).get("_time"));

		// Two measurements and two field maps but only one tag map must raise IpuException with
		// 数组大小 in its message; dates are null here.
		IpuException e = assertThrows(IpuException.class, () -> rw.writeLineProtocol(List.of("lp", "lp"), List.of(Map.of("host", "f")),
				List.of(Map.of("v", 6), Map.of("v", 7)), WritePrecision.S, null));
		assertTrue(e.getMessage().contains("数组大小"));
	}

	@Test
	public void writeLineProtocolWithoutTagsAndWithTextAndSpaces() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// An empty tag map must still produce a line that the server accepts.
		rw.writeLineProtocol("notags", Map.of(), Map.of("v", 1), WritePrecision.S, Date.from(T));
		// A tag value holding a space and a comma, and a string field holding a comma and quotes,
		// must come back unchanged. That requires line-protocol escaping when the line is built.
		rw.writeLineProtocol("text", Map.of("host", "a b,c"), Map.of("say", "hi, \"you\""), WritePrecision.S, Date.from(T));

		assertEquals(List.of(1.0), values(flux(rw, "ipu", "notags"), "_value"));
		List<Map<String, Object>> rows = flux(rw, "ipu", "text");
		assertEquals(List.of("a b,c"), values(rows, "host"));
		assertEquals(List.of("hi, \"you\""), values(rows, "_value"));
	}

	/**
	 * The client library maps this class by its annotations: location becomes a tag, value a field
	 * and time the timestamp, all under measurement pojo.
	 */
	@Measurement(name = "pojo")
	public static class Temperature {
		@Column(tag = true)
		String location;
		@Column
		Double value;
		@Column(timestamp = true)
		Instant time;
	}

	@Test
	public void writePojo() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		Temperature temperature = new Temperature();
		temperature.location = "north";
		temperature.value = 21.5;
		temperature.time = T;
		// Written at S precision, so the stored time is T without its .123.
		rw.writePojo(WritePrecision.S, temperature);

		List<Map<String, Object>> rows = flux(rw, "ipu", "pojo");
		assertEquals(List.of("north"), values(rows, "location"));
		assertEquals(List.of(21.5), values(rows, "_value"));
		assertEquals(List.of(Instant.parse("2024-01-01T00:00:00Z")), values(rows, "_time"));
	}

	@Test
	public void queryInfluxQLAndTags() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// The timestamps are 100 and 200 seconds after the epoch. v is a float and w=2i an
		// integer, and host b has no w.
		rw.writeLineProtocol(WritePrecision.S, "ql,host=a,region=east v=1,w=2i 100\nql,host=b,region=east v=3 200");

		List<Map<String, Object>> rows = rw.queryInfluxQL("ipu", "SELECT * FROM ql WHERE host = 'a'", null);
		assertEquals(1, rows.size());
		// InfluxQL rows come back as maps of strings. The time is in nanoseconds (100 s gives
		// 100000000000), float 1 reads 1.0 and integer 2 reads 2. Only host a matches the WHERE
		// clause.
		assertEquals(Map.of("time", "100000000000", "host", "a", "region", "east", "v", "1.0", "w", "2"), rows.get(0));
		assertEquals(List.of("3.0"), values(rw.queryInfluxQL("ipu", "SELECT v FROM ql WHERE region = 'east' AND host = 'b'", null), "v"));
		// getTags returns the measurement's tag keys, here host then region.
		assertEquals(List.of("host", "region"), rw.getTags("ipu", "ql"));
	}

	@Test
	public void queryFluxTablesAndRows() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// With no timestamps the server stamps the write time, which the -1h range covers. Host a
		// has fields v and ok, host b only v.
		rw.writeLineProtocol(WritePrecision.NS, "flux,host=a v=1,ok=true\nflux,host=b v=2");

		List<FluxTable> tables = rw.queryFluxTable("from(bucket: \"ipu\") |> range(start: -1h) |> filter(fn: (r) => r._measurement == \"flux\")");
		// Flux returns one table per series and field: host a's ok, host a's v and host b's v,
		// three in all. The first table holds the boolean ok.
		assertEquals(3, tables.size());
		assertEquals(List.of(true), tables.get(0).getRecords().stream().map(FluxRecord::getValue).collect(Collectors.toList()));
		// The same data as flat rows, filtered down to host b's v, which reads back as 2.0.
		List<Map<String, Object>> rows = rw.queryFlux("from(bucket: \"ipu\") |> range(start: -1h) |> filter(fn: (r) => r._measurement == \"flux\" and r._field == \"v\" and r[\"host\"] == \"b\")");
		assertEquals(List.of(2.0), values(rows, "_value"));
	}

	@Test
	public void queryFluxWithHandlers() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// The two lines have different tag sets, so they form separate series. Callback order is
		// not relied on, which is why the values are compared as a set.
		rw.writeLineProtocol(WritePrecision.NS, "handled v=1\nhandled,host=x v=2");
		List<Object> received = new ArrayList<>();
		CountDownLatch completed = new CountDownLatch(1);
		// The record handler receives a Cancellable and the record. Only completion counts down
		// the latch, so an error makes the await fail after ten seconds.
		rw.queryFlux("from(bucket: \"ipu\") |> range(start: -1h) |> filter(fn: (r) => r._measurement == \"handled\")",
				(cancellable, record) -> received.add(record.getValue()), Throwable::printStackTrace, completed::countDown);
		assertTrue(completed.await(10, TimeUnit.SECONDS));
		assertEquals(Set.of(1.0, 2.0), new HashSet<>(received));
	}

	@Test
	public void queryFluxWithNullHandlersUsesTheDefaults() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// The expected output prints this timestamp as the range start below, and a Flux range
		// start is inclusive, so the row is returned.
		rw.writeLineProtocol(WritePrecision.S, "defaults v=3 1704067200");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		CountDownLatch completed = new CountDownLatch(1);
		// Captures standard output and releases the latch when the line Query completed is
		// printed. That is the completion line the expected output ends with.
		System.setOut(new PrintStream(printed, true) {
			@Override
			public void println(String line) {
				super.println(line);
				if (line.equals("Query completed")) {
					completed.countDown();
				}
			}
		});
		try {
			// With all three handlers null, the defaults must print each record as time: value and
			// then the completion line.
			rw.queryFlux("from(bucket: \"ipu\") |> range(start: 2024-01-01T00:00:00Z) |> filter(fn: (r) => r._measurement == \"defaults\")", null, null, null);
			assertTrue(completed.await(10, TimeUnit.SECONDS));
		} finally {
			// Restoring in finally keeps a failed wait from leaving later output going to the
			// capture buffer.
			System.setOut(out);
		}
		assertEquals("2024-01-01T00:00:00Z: 3.0\nQuery completed\n", printed.toString());
	}

	@Test
	public void deleteRemovesWhatMatches() throws Exception {
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// Three series at the same second: del with host a, del with host b, and kept with host a.
		rw.writeLineProtocol(WritePrecision.S, "del,host=a v=1 1704067200\ndel,host=b v=2 1704067200\nkept,host=a v=3 1704067200");
		// The predicate removes only del with host a. The org and bucket arguments say other, yet
		// the ipu data is expected to go, so this connection's own bucket is used.
		rw.delete(OffsetDateTime.parse("2024-01-01T00:00:00Z"), OffsetDateTime.parse("2024-01-01T01:00:00Z"), "_measurement=\"del\" AND host=\"a\"", "other", "other");

		assertEquals(List.of("b"), values(flux(rw, "ipu", "del"), "host"));
		assertEquals(List.of("a"), values(flux(rw, "ipu", "kept"), "host"));
	}

	@Test
	public void influxdbV1ConnectionWritesAndReadsBack() throws Exception {
		// The configured influxdbV1 connection takes the same line protocol and answers InfluxQL
		// on database ipudb.
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdbV1");
		rw.writeLineProtocol(WritePrecision.S, "v1,host=a v=1 1704067200");
		assertEquals(List.of("1.0"), values(rw.queryInfluxQL("ipudb", "SELECT v FROM v1", null), "v"));
		// Flux sees the same data under bucket ipudb/autogen, the database and retention policy
		// joined by a slash.
		assertEquals(List.of(1.0), values(flux(rw, "ipudb/autogen", "v1"), "_value"));
	}

	@Test
	public void connectionWithoutUrlsNamesIt() {
		JMap param = new JsonMap();
		param.put("token", "t");
		// A JMap without urls is rejected with a message that names the missing urls parameter.
		IpuException e = assertThrows(IpuException.class, () -> InfluxDBFactory.takeInfluxDBClient("nourls", param));
		assertEquals("没有设置InfluxDB的数据库连接参数：urls", e.getMessage());
	}

	@Test
	public void closeAllAndCloseGiveNewClients() throws Exception {
		// Clients are cached per name: a second take returns the same instance. After closeAll or
		// close(name), the next take builds a new one.
		InfluxDBClient client = InfluxDBFactory.takeInfluxDBClient("influxdb");
		assertSame(client, InfluxDBFactory.takeInfluxDBClient("influxdb"));
		InfluxDBFactory.closeAll();
		InfluxDBClient next = InfluxDBFactory.takeInfluxDBClient("influxdb");
		assertNotSame(client, next);
		InfluxDBFactory.close("influxdb");
		assertNotSame(next, InfluxDBFactory.takeInfluxDBClient("influxdb"));
	}

	@Test
	public void connectTypeOverloadsUseTheConfiguredConnection() throws Exception {
		// Empties the cache first so the two-argument overloads build fresh clients, with the
		// second argument given as the connect type.
		InfluxDBFactory.closeAll();
		// Writes through the library's blocking write API on the raw InfluxDBClient, not through
		// IInfluxDbRW.
		InfluxDBFactory.takeInfluxDBClient("influxdb", "influxdb").getWriteApiBlocking().writeRecord(WritePrecision.S, "typed v=1 1704067200");
		assertEquals(List.of(1.0), values(flux(InfluxDBFactory.takeIInfluxDBClient("influxdb"), "ipu", "typed"), "_value"));
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influxdbV1", "influxdbV1");
		rw.writeLineProtocol(WritePrecision.S, "typed,host=a v=2 1704067200");
		assertEquals(List.of("2.0"), values(rw.queryInfluxQL("ipudb", "SELECT v FROM typed", null), "v"));
	}

	@Test
	public void influxdbV1ClientFromJMapWritesAndReadsBack() throws Exception {
		// The JMap connection named jmapV1 is read back with InfluxQL on database ipudb, the db
		// that v1Settings names.
		IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("jmapV1", v1Settings());
		rw.writeLineProtocol(WritePrecision.S, "jmapv1,host=a v=1 1704067200");
		assertEquals(List.of("a"), values(rw.queryInfluxQL("ipudb", "SELECT * FROM jmapv1", null), "host"));
	}

	@Test
	public void deleteOnJMapConnectionUsesItsBucket() throws Exception {
		// A token connection given as a JMap whose bucket is jmap, so the jmap and influxdb
		// connections write to different buckets.
		JMap param = new JsonMap();
		param.put("urls", "http://localhost:8086");
		param.put("token", "ipu-token");
		param.put("org", "ipu");
		param.put("bucket", "jmap");
		IInfluxDbRW jmap = InfluxDBFactory.takeIInfluxDBClient("jmap", param);
		IInfluxDbRW ipu = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		// The same measurement and time are written into both buckets, so only the bucket tells
		// the two points apart.
		jmap.writeLineProtocol(WritePrecision.S, "shared v=1 1704067200");
		ipu.writeLineProtocol(WritePrecision.S, "shared v=2 1704067200");
		// The arguments name org and bucket ipu, yet the assertions expect only the jmap bucket to
		// be emptied while ipu keeps its point.
		jmap.delete(OffsetDateTime.parse("2024-01-01T00:00:00Z"), OffsetDateTime.parse("2024-01-02T00:00:00Z"), "_measurement=\"shared\"", "ipu", "ipu");

		assertEquals(List.of(), flux(jmap, "jmap", "shared"));
		assertEquals(List.of(2.0), values(flux(ipu, "ipu", "shared"), "_value"));
	}
}
