/*
 * Enumerates the read, write and all permission types, each paired with its lowercase string
 * value.
 */
package com.ai.ipu.influxdb.util;

public class InfluxDBConstance {

	/**
	 * 权限类型，ALL 代表读和写
	 */
	public enum PermissionType {
		READ("read"), WRITE("write"), ALL("all");

		private final String value;

		PermissionType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
