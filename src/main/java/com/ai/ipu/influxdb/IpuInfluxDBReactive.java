/*
 * Wraps a reactive InfluxDB client supplied by the caller, to run streaming queries and writes.
 * query subscribes the caller's callbacks to a record stream that is filtered by measurement and
 * capped in length, while the write methods block until their publisher completes.
 */
package com.ai.ipu.influxdb;

import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.reactive.InfluxDBClientReactive;
import com.influxdb.client.reactive.QueryReactiveApi;
import com.influxdb.client.reactive.WriteReactiveApi;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxRecord;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import java.time.Instant;

public class IpuInfluxDBReactive {

	InfluxDBClientReactive influxDBClient;

	String connName;

	String org;

	String bucket;

	public IpuInfluxDBReactive(InfluxDBClientReactive influxDBClient, String connName, String org, String bucket) {
		this.influxDBClient = influxDBClient;
		this.connName = connName;
		this.org = org;
		this.bucket = bucket;
	}

	public void query(String measurement, String flux, Consumer<FluxRecord> onNext, Consumer<Throwable> onError, Action onComplete) {
		QueryReactiveApi queryApi = influxDBClient.getQueryReactiveApi();
		// Only records whose measurement equals the argument pass, so measurement must be
		// non-null; take(10) ends the stream after the first ten matches.
		Flowable.fromPublisher(queryApi.query(flux))
				.filter(fluxRecord -> measurement.equals(fluxRecord.getMeasurement()))
				.take(10)
				.subscribe(onNext, onError, onComplete);
	}

	public void writePoint(Point point) {
		WriteReactiveApi writeApi = influxDBClient.getWriteReactiveApi();
		// Writes with the point's own precision and blocks the calling thread until the write
		// completes or fails.
		Completable.fromPublisher(writeApi.writePoint(point.getPrecision(), point)).blockingAwait();
	}

	public void writeRecord() {
		WriteReactiveApi writeApi = influxDBClient.getWriteReactiveApi();
		Point.measurement("temperature")
				.addTag("location", "west")
				.addField("value", 55D)
				.time(Instant.now().toEpochMilli(), WritePrecision.MS);
		// Sends one fixed line-protocol record at nanosecond precision and blocks until it
		// completes.
		Completable.fromPublisher(writeApi.writeRecord(WritePrecision.NS, "temperature,location=north value=60.0")).blockingAwait();

	}

	public void delete() {

	}

}
