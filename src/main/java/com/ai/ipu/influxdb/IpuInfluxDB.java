/*
 * Wraps an InfluxDB client, looked up by connection name, to run queries, writes and deletes
 * against one org and bucket. Each operation fetches the client again from InfluxDBFactory using
 * connName and the optional param map, so an instance never holds a client itself. Query methods
 * either return the library's raw result or flatten it into a list of column-to-value maps. Write
 * methods go through the blocking write API, and the line-protocol variants build text and hand it
 * to writeLineProtocol(precision, String). org and bucket are read from configuration at
 * construction unless they are passed in, and delete prefers them over its own arguments.
 */
package com.ai.ipu.influxdb;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.data.JMap;
import com.ai.ipu.influxdb.handle.DefaultOnComplete;
import com.ai.ipu.influxdb.handle.DefaultOnError;
import com.ai.ipu.influxdb.handle.DefaultOnNext;
import com.influxdb.Cancellable;
import com.influxdb.client.DeleteApi;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxQLQueryApi;
import com.influxdb.client.QueryApi;
import com.influxdb.client.WriteApiBlocking;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.influxdb.query.InfluxQLQueryResult;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jsoup.helper.StringUtil;

public class IpuInfluxDB implements IInfluxDbRW {

	/**
	 * Key passed to InfluxDBFactory on every call to pick the client and its configuration.
	 */
	public String connName;

	public String org;

	public String bucket;

	// 参数
	JMap param = null;

	/**
	 * Reads org and bucket from this connection's configuration; if a lookup throws, that field
	 * stays null.
	 */
	public IpuInfluxDB(String connName) {
		this.connName = connName;
		org = getOrg();
		bucket = getBucket();
	}

	/**
	 * param is stored before the lookups so that the org and bucket reads can use it.
	 */
	public IpuInfluxDB(String connName, JMap param) {
		this.connName = connName;
		this.param = param;
		org = getOrg();
		bucket = getBucket();
	}

	/**
	 * Takes org and bucket as given without reading configuration; param stays null for client
	 * lookups.
	 */
	public IpuInfluxDB(String connName, String org, String bucket) {
		this.connName = connName;
		this.org = org;
		this.bucket = bucket;
	}

	@Override
	public InfluxQLQueryResult queryQL(String dbName, String influxQL, InfluxQLQuery.InfluxQLPrecision precision) throws Exception {
		InfluxQLQueryApi queryApi = takeInfluxDBClient().getInfluxQLQueryApi();
		// Precision is set only when it is given; otherwise the query uses the library's default.
		if (precision != null) {
			return queryApi.query(new InfluxQLQuery(influxQL, dbName).setPrecision(precision));
		}
		return queryApi.query(new InfluxQLQuery(influxQL, dbName));
	}

	@Override
	public List<Map<String, Object>> queryInfluxQL(String dbName, String influxQL, InfluxQLQuery.InfluxQLPrecision precision) throws Exception {
		InfluxQLQueryResult query = queryQL(dbName, influxQL, precision);
		List<Map<String, Object>> results = new ArrayList<>();
		// A null result yields an empty list rather than null.
		if (query != null) {
			// Walks results, then series, then records, building one map per record keyed by the
			// series column names; for example, a series with columns time and value and two rows
			// yields two maps, each holding time and value.
			for (InfluxQLQueryResult.Result result : query.getResults()) {
				for (InfluxQLQueryResult.Series series : result.getSeries()) {
					for (InfluxQLQueryResult.Series.Record record : series.getValues()) {
						Map<String, Object> values = new HashMap<>();
						series.getColumns().forEach((key, value)-> values.put(key, record.getValueByKey(key)));
						results.add(values);
					}
				}
			}
		}
		return results;
	}

	@Override
	public List<FluxTable> queryFluxTable(String flux) throws Exception {
		QueryApi queryApi = takeInfluxDBClient().getQueryApi();
		return queryApi.query(flux);
	}

	@Override
	public List<Map<String, Object>> queryFlux(String flux) throws Exception {
		List<FluxTable> tables = queryFluxTable(flux);
		List<Map<String, Object>> results = new ArrayList<>();
		// Records of all tables are appended in table order into one list; an empty result gives
		// an empty list.
		for (FluxTable fluxTable : tables) {
			List<FluxRecord> records = fluxTable.getRecords();
			for (FluxRecord fluxRecord : records) {
				results.add(fluxRecord.getValues());
			}
		}
		return results;
	}

	@Override
	public void queryFlux(String flux, BiConsumer<Cancellable, FluxRecord> onNext, Consumer<Throwable> onError,
			Runnable onComplete) throws Exception {
		// Any null callback is replaced by its default handler before the query is issued.
		if (onNext == null) {
			onNext = new DefaultOnNext();
		}
		if (onError == null) {
			onError = new DefaultOnError();
		}
		if (onComplete == null) {
			onComplete = new DefaultOnComplete();
		}
		QueryApi queryApi = takeInfluxDBClient().getQueryApi();
		queryApi.query(flux, onNext, onError, onComplete);
	}


	@Override
	public void writePoint(String measurement, Map<String, String> tags, Map<String, Object> fields, WritePrecision precision, Date date) throws Exception {
		Point point = Point.measurement(measurement).addTags(tags).addFields(fields);
		// Without a date the point carries no timestamp; with a date, TimeUtil converts it to a
		// count in the requested unit, so precision must then be non-null.
		if (date != null)
			point =	point.time(TimeUtil.getTotalPrecisionTimes(date, TimeUtil.Precision.fromValue(precision.getValue())), precision);
		writePoint(point);

	}
	@Override
	public void writePoint(Point point) throws Exception {
		WriteApiBlocking writeApi = takeInfluxDBClient().getWriteApiBlocking();
		writeApi.writePoint(point);
	}

	@Override
	public void writeLineProtocol(List<String> measurements,
								  List<Map<String, String>> tags,
								  List<Map<String, Object>> fields,
								  WritePrecision precision,
								  List<Date> dates) throws Exception {
		// All lists must have the same length; dates may be null, and then every line is built
		// without a timestamp. For example, three measurements with three tag maps and three field
		// maps pass with null dates, but dates of size two throw IpuException.
		if (!(measurements.size() == tags.size() && measurements.size() == fields.size()
				&& (dates == null || measurements.size() == dates.size())
		)) {
			throw new IpuException("请检查输入参数，需要保证所有数组大小完全一致！");
		}

		// Each generated line ends with a newline, and the whole batch is sent in a single write
		// with one precision.
		StringBuffer lineProtocols = new StringBuffer();
		for (int i = 0; i < measurements.size(); i++) {
			if (dates != null && i < dates.size())
				lineProtocols.append(generateLineProtocol(measurements.get(i), tags.get(i), fields.get(i), precision, dates.get(i))).append("\n");
			else
				lineProtocols.append(generateLineProtocol(measurements.get(i), tags.get(i), fields.get(i), precision, null)).append("\n");
		}
		writeLineProtocol(precision, lineProtocols.toString());
	}

	@Override
	public void writeLineProtocol(String measurement, Map<String, String> tags, Map<String, Object> fields, WritePrecision precision, Date date) throws Exception {
		writeLineProtocol(precision, generateLineProtocol(measurement, tags, fields, precision, date));
	}

	@Override
	public void writeLineProtocol(WritePrecision precision, String lineProtocol) throws Exception {
		WriteApiBlocking writeApi = takeInfluxDBClient().getWriteApiBlocking();
		writeApi.writeRecord(precision, lineProtocol);
	}

	@Override
	public <M> void writePojo(WritePrecision precision, M measurement) throws Exception {
		WriteApiBlocking writeApi = takeInfluxDBClient().getWriteApiBlocking();
		writeApi.writeMeasurement(precision, measurement);
	}

	@Override
	public void delete(OffsetDateTime start, OffsetDateTime stop, String predicate, String bucket, String org) throws Exception {
		DeleteApi deleteApi = takeInfluxDBClient().getDeleteApi();
		// A non-blank org or bucket held by this instance wins; the arguments are used only when
		// the instance value is null or blank.
		String newBucket = StringUtil.isBlank(this.bucket) ? bucket : this.bucket;
		String newOrg = StringUtil.isBlank(this.org) ? org : this.org;
		deleteApi.delete(start, stop, predicate, newBucket, newOrg);
	}

	/**
	 * 获取InfluxDb客户端
	 * @return InfluxDb客户端
	 * @throws Exception
	 */
	private InfluxDBClient takeInfluxDBClient() throws Exception {
		return InfluxDBFactory.takeInfluxDBClient(connName, param);
	}

	/**
	 * On any exception the stack trace is printed and null is returned, so construction never
	 * fails here.
	 */
	private String getOrg(){
		String org = null;
		try {
			org = InfluxDBFactory.getInfluxDBConfigAttr("org", true,connName,param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return org;
	}

	/**
	 * Same failure handling as getOrg: the stack trace is printed and null is returned.
	 */
	private String getBucket(){
		String bucket = null;
		try {
			bucket = InfluxDBFactory.getInfluxDBConfigAttr("bucket", true,connName,param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bucket;
	}
}
