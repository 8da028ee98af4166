/*
 * Declares the read and write operations on one InfluxDB connection: InfluxQL and Flux queries,
 * writes of points, line protocol or POJOs, and deletes over a time range. Two default methods are
 * built only from the other members. generateLineProtocol turns a measurement, tag and field maps
 * and an optional timestamp into one line-protocol string. getTags sends a "show tag keys"
 * statement through queryQL and flattens the rows into a list of key names.
 */
package com.ai.ipu.influxdb;

import com.ai.ipu.common.date.TimeUtil;
import com.influxdb.Cancellable;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.influxdb.query.InfluxQLQueryResult;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface IInfluxDbRW {

	/**
	 * Tags and fields are written in the maps' iteration order. String field values are quoted,
	 * and all other values go through StringBuffer.append(Object), so their toString form is
	 * written as is. Example: measurement "cpu load", tags {host=a b}, fields {v=1} and a null
	 * date give cpu\ load,host=a\ b v=1.
	 */
	default String generateLineProtocol(String measurement, Map<String, String> tags, Map<String, Object> fields, WritePrecision precision, Date date) throws Exception {
		StringBuffer lineProtocols = new StringBuffer();
		// Only spaces and commas are escaped in the measurement. The comma that joins it to the
		// tags is written only when the tag map has entries, so empty tags give "measurement
		// fields".
		lineProtocols.append(measurement.replaceAll("([ ,])", "\\\\$1")).append(tags.isEmpty() ? "" : ",");
		Iterator<Map.Entry<String, String>> itTags = tags.entrySet().iterator();
		while (itTags.hasNext()) {
			Map.Entry<String, String> entry = itTags.next();
			lineProtocols.append(entry.getKey().replaceAll("([ ,=])", "\\\\$1")).append("=").append(entry.getValue().replaceAll("([ ,=])", "\\\\$1"));
			if (itTags.hasNext()) {
				lineProtocols.append(",");
			}
		}
		lineProtocols.append(" ");
		Iterator<Map.Entry<String, Object>> itFields = fields.entrySet().iterator();
		while (itFields.hasNext()) {
			Map.Entry<String, Object> entry = itFields.next();
			// Inside string values only double quotes and backslashes are escaped, e.g. say "hi"
			// becomes "say \"hi\"".
			Object value = entry.getValue() instanceof String ? "\"" + ((String) entry.getValue()).replaceAll("([\"\\\\])", "\\\\$1") + "\"" : entry.getValue();
			lineProtocols.append(entry.getKey().replaceAll("([ ,=])", "\\\\$1")).append("=").append(value);
			if (itFields.hasNext()) {
				lineProtocols.append(",");
			}
		}
		// With a null date no timestamp is written, so the server assigns the time. When a date is
		// given, precision must be non-null, because its value selects the TimeUtil unit.
		if(date!=null){
			lineProtocols.append(" ").append(TimeUtil.getTotalPrecisionTimes(date, TimeUtil.Precision.fromValue(precision.getValue())));
		}

		return lineProtocols.toString();
	}

	/**
	 * dbName and measurement are placed into the statement unquoted. A null result gives an empty
	 * list, and each series row adds its "tagKey" value.
	 */
	default List<String> getTags(String dbName, String measurement) throws Exception {
		String influxQL = "show tag keys on " + dbName + " from " + measurement;
		InfluxQLQueryResult result = queryQL(dbName, influxQL, null);
		List<String> tags = new ArrayList<>();
		if (result != null) {
			for (InfluxQLQueryResult.Result r : result.getResults()) {
				for (InfluxQLQueryResult.Series series : r.getSeries()) {
					for (InfluxQLQueryResult.Series.Record record : series.getValues()
					) {
						tags.add((String) record.getValueByKey("tagKey"));
					}
				}
			}
		}
		return tags;
	}

	InfluxQLQueryResult queryQL(String dbName, String influxQL, InfluxQLQuery.InfluxQLPrecision precision) throws Exception;

	List<Map<String, Object>> queryInfluxQL(String dbName, String influxQL, InfluxQLQuery.InfluxQLPrecision precision) throws Exception;

	List<FluxTable> queryFluxTable(String flux) throws Exception;

	List<Map<String, Object>> queryFlux(String flux) throws Exception;

	void queryFlux(String flux, BiConsumer<Cancellable, FluxRecord> onNext, Consumer<Throwable> onError, Runnable onComplete) throws Exception;

	void writePoint(String measurement, Map<String, String> tags, Map<String, Object> fields, WritePrecision precision, Date date) throws Exception;


	void writePoint(Point point) throws Exception;

	void writeLineProtocol(List<String> measurements, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList, WritePrecision precision, List<Date> dates) throws Exception;

	void writeLineProtocol(String measurement, Map<String, String> tags, Map<String, Object> fields, WritePrecision precision, Date date) throws Exception;

	void writeLineProtocol(WritePrecision precision, String records) throws Exception;

	/**
	 * 写入pojo数据
	 * @param precision
	 * @param measurement
	 * @throws Exception
	 * @param <M>
	 */
	<M> void writePojo(WritePrecision precision, M measurement) throws Exception;

	void delete(OffsetDateTime start, OffsetDateTime stop, String predicate, String bucket, String org) throws Exception;


}
