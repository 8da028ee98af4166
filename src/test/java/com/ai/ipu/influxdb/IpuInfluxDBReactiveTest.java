/*
 * Checks IpuInfluxDBReactive end to end against the server from StandIn. A point is passed to
 * writePoint and writeRecord is called, then the same data is queried through callback handlers. A
 * CountDownLatch carries the completion signal to the test thread. The test also expects exactly
 * one temperature row in bucket ipu when read through the blocking client.
 */
package com.ai.ipu.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxRecord;

public class IpuInfluxDBReactiveTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void writePointThenQueryThatMeasurement() throws Exception {
		IpuInfluxDBReactive reactive = new IpuInfluxDBReactive(InfluxDBFactory.takeIpuInfluxDBReactive("influxdb"), "influxdb", "ipu", "ipu");
		reactive.writePoint(Point.measurement("reactive").addTag("host", "a").addField("value", 1.5).time(Instant.now(), WritePrecision.MS));
		reactive.writeRecord();

		// The list is a CopyOnWriteArrayList because the callbacks may run on a thread other than
		// the test's.
		List<FluxRecord> records = new CopyOnWriteArrayList<>();
		CountDownLatch completed = new CountDownLatch(1);
		// Each record goes to records, errors are printed, and completion counts down the latch.
		// An error therefore never releases the latch, and the await below fails after ten
		// seconds.
		reactive.query("reactive", "from(bucket: \"ipu\") |> range(start: -1h)", records::add, Throwable::printStackTrace, completed::countDown);
		assertTrue(completed.await(10, TimeUnit.SECONDS));
		assertEquals(1, records.size());
		assertEquals("reactive", records.get(0).getMeasurement());
		assertEquals(1.5, records.get(0).getValue());
		assertEquals(1, InfluxDBFactory.takeIInfluxDBClient("influxdb")
				.queryFlux("from(bucket: \"ipu\") |> range(start: -1h) |> filter(fn: (r) => r._measurement == \"temperature\")").size());
	}
}
