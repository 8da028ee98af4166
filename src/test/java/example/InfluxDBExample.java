/*
 * Writes one point from maps at millisecond precision with the current time, plus two raw lines,
 * through the configured influxdb connection. It reads measurement temperature back from bucket
 * ipu with a one-hour Flux query and with InfluxQL, printing each row. It then closes every cached
 * client. A reachable server must be configured for it to run.
 */
package example;

import java.util.Date;
import java.util.Map;

import com.ai.ipu.influxdb.IInfluxDbRW;
import com.ai.ipu.influxdb.InfluxDBFactory;
import com.influxdb.client.domain.WritePrecision;

/** 示例：用配置文件中的连接 influxdb 写入几个点，再用 Flux 和 InfluxQL 读回并打印 */
public class InfluxDBExample {
	public static void main(String[] args) throws Exception {
		IInfluxDbRW influxDB = InfluxDBFactory.takeIInfluxDBClient("influxdb");
		influxDB.writePoint("temperature", Map.of("location", "north"), Map.of("value", 21.5), WritePrecision.MS, new Date());
		// These lines carry no timestamp, so the server stamps them with the write time, which
		// keeps them inside the last-hour Flux range.
		influxDB.writeLineProtocol(WritePrecision.NS, "temperature,location=south value=25.0\ntemperature,location=west value=19.5");

		System.out.println("Flux:");
		influxDB.queryFlux("from(bucket: \"ipu\") |> range(start: -1h) |> filter(fn: (r) => r._measurement == \"temperature\")")
				.forEach(row -> System.out.println(row.get("_time") + " " + row.get("location") + " " + row.get("_value")));
		System.out.println("InfluxQL:");
		influxDB.queryInfluxQL("ipu", "SELECT * FROM temperature", null).forEach(System.out::println);
		InfluxDBFactory.closeAll();
	}
}
