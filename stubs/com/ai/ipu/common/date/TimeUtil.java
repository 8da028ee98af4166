package com.ai.ipu.common.date;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** 框架 ipu-common 的替身（stand-in）：日期按精度换算成自纪元起的计数。 */
public class TimeUtil {
	public enum Precision {
		NS("ns", TimeUnit.NANOSECONDS), US("us", TimeUnit.MICROSECONDS), MS("ms", TimeUnit.MILLISECONDS), S("s", TimeUnit.SECONDS);

		private final String value;
		private final TimeUnit unit;

		Precision(String value, TimeUnit unit) {
			this.value = value;
			this.unit = unit;
		}

		public static Precision fromValue(String value) {
			for (Precision precision : values()) {
				if (precision.value.equals(value)) {
					return precision;
				}
			}
			throw new IllegalArgumentException("Unexpected precision '" + value + "'");
		}
	}

	public static long getTotalPrecisionTimes(Date date, Precision precision) {
		return precision.unit.convert(date.getTime(), TimeUnit.MILLISECONDS);
	}
}
