/*
 * Starts InfluxDBStandIn on port 8086 once per JVM, and synchronized makes concurrent first calls
 * share that one server.
 */
package com.ai.ipu.influxdb;

import standin.InfluxDBStandIn;

/** 测试用：在配置文件所指的端口上启动一次 InfluxDB 替身（stubs/standin） */
public class StandIn {
	private static InfluxDBStandIn server;

	public static synchronized void start() throws Exception {
		if (server == null) {
			server = InfluxDBStandIn.start(8086, "ipu", "admin", "ipu", "ipudb/autogen", "jmap");
		}
	}
}
