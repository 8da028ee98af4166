package com.ai.ipu.basic.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 框架 ipu-basic 的替身（stand-in）：配置基类，只含本项目调用的成员。
 * 连接配置按“固定名”保存；固定名由连接名和版本组成，版本 0.0 时即连接名。
 */
public class BaseConfig {
	private final Map<String, Object> confs = new HashMap<>();
	private final Map<String, String> fixedNames = new HashMap<>();
	private final Map<String, String> tenantIds = new HashMap<>();
	private final Map<String, String> dataSources = new HashMap<>();

	public void setDataSource(String file, String source) {
		dataSources.put(file, source);
	}

	public Map<String, Object> getConfs() {
		return confs;
	}

	public Object getConfs(String name) {
		return confs.get(name);
	}

	public void setConfs(String name, Object conf) {
		confs.put(name, conf);
	}

	public void setFixedName(String name, String version) {
		fixedNames.put(name, "0.0".equals(version) ? name : name + "_" + version);
	}

	public String getFixedName(String name) {
		return fixedNames.getOrDefault(name, name);
	}

	public void setTenantId(String fixedName, String tenantId) {
		tenantIds.put(fixedName, tenantId);
	}

	public String getTenantId(String fixedName) {
		return tenantIds.get(fixedName);
	}
}
