package com.ai.ipu.data.impl;

import java.util.HashMap;

import com.ai.ipu.data.JMap;

/** 框架 ipu-data 的替身（stand-in）：JMap 的实现。 */
public class JsonMap extends HashMap<String, Object> implements JMap {
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}
