package com.ai.ipu.data;

import java.util.Map;

/** 框架 ipu-data 的替身（stand-in）：参数 Map。 */
public interface JMap extends Map<String, Object> {
	String getString(String key);
}
