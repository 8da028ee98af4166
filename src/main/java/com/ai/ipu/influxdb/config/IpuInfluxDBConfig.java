/*
 * Lazily created singleton that reads ipu-spring-influxdb.xml from the classpath on first use and
 * flattens each environment block into a connection map. Each map is registered in BaseConfig
 * under a fixed name built from its id and version, together with its tenantId. The static
 * accessors first turn the caller's name into that fixed name with getFixedName, then look up the
 * stored map, attribute, tenant or type. The two-argument parseIpuConfig accepts data from another
 * source, registers it the same way, and records that source.
 */
package com.ai.ipu.influxdb.config;

import com.ai.ipu.basic.config.BaseConfig;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NonJavaDoc
public class IpuInfluxDBConfig extends BaseConfig {
    private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger( IpuInfluxDBConfig.class );

	private static final String TS_CONFIG_FILE = "ipu-spring-influxdb.xml";

	private static final String ROOT_PATH = "environments";
	private static final String CONFIG_PATH = "environment";
	private static final String CONFIG_PATH_ATTR = "environment_attr";
	private static final String CONFIG_ATTR = "dataSource";
	private static final String PROPERTY_ATTR = "property_attr";

	/**
	 * Keys of each per-connection map; CONNECTION_ATTR holds the flat name-to-value property map.
	 */
	private static final String CONNECTION_NAME = "environment_id";
	private static final String CONNECTION_TYPE = "environment_type";
	private static final String CONNECTION_ATTR = "environment_attr";

	private static final String ATTR_ID = "id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";

	private static IpuInfluxDBConfig config;

	private IpuInfluxDBConfig() throws Exception {
		Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(TS_CONFIG_FILE));
		// The parse runs inside the log argument, so it always happens and registers the file's
		// connections; the debug call only prints the returned map.
		LOGGER.debug("parseIpuConfig result:" + parseIpuConfig(dh.getAll()));

		super.setDataSource( TS_CONFIG_FILE,"localFile");

	}

	/**
	 * 使用静态方法提供当前类的实例，保证单一实例
	 *
	 * @return IpuInfluxDBConfig实例
	 * @throws Exception 异常
	 */
	public static synchronized IpuInfluxDBConfig getInstance() throws Exception {
		// The method is synchronized, so the check and creation run once even under concurrent
		// first calls.
		if (config == null) {
			config = new IpuInfluxDBConfig();
		}
		return config;
	}

	/**
	 * 获取connName对应的数据连接配置,注意connName值必须为一个字符串
	 *
	 * @param connName connName配置ID
	 * @return Map，存储connName的配置项
	 * @throws Exception 异常
	 */
	public static Map<String, Object> getConnectionEntity(String connName) throws Exception {

		return (Map<String, Object>) IpuInfluxDBConfig.getInstance().getConfs().get(getInstance().getFixedName( connName));
	}

	/**
	 * 根据connName获取指定连接信息中的配置项
	 *
	 * @param connName connName配置ID
	 * @param name     配置项名称
	 * @return 配置项对应的值
	 * @throws Exception 异常
	 */
	public static String getConnectionAttr(String connName, String name) throws Exception {
		// Reads the nested property map stored under environment_attr by parseIpuConfig, then the
		// named property from it.
		return (String) ((Map<String, Object>) ((Map<String, Object>) getInstance().getConfs(getInstance().getFixedName( connName)))
				.get(CONNECTION_ATTR)).get(name);
	}

	public static String getConnectionDefaultAttr(String connName, String name, String defaultValue) throws Exception{
		String value = getConnectionAttr(connName,name);
		// The default applies only when the property is absent or mapped to null.
		return value == null ? defaultValue : value;
	}

	public static Map<String, Object> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception {
		if (data == null || data.isEmpty()) {
			// An empty payload is reported with the source name before parsing is attempted.
			IpuUtility.error("报文为空，请检查配置中心" + source + "是否有配置数据！");
		}
		// The first getInstance call also parses the local file, so entries from this source are
		// added on top of it and overwrite any with the same fixed name.
		Map<String, Object> map = getInstance().parseIpuConfig(data);
		LOGGER.debug("parseIpuConfig result:" + map);
		getInstance().setDataSource(TS_CONFIG_FILE,source);
		return map;
	}

	/**
	 * 解析influxdb 配置文件
	 *
	 * @param data
	 *            初始配置文件
	 * @return map 配置文件项
	 * @throws Exception
	 *             异常
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> parseIpuConfig(Map<String, ?> data) throws Exception {
		if (data == null || data.isEmpty()) {
			IpuUtility.error("报文为空，请检查配置文件" + TS_CONFIG_FILE);
		}
		Map<String, Object> ipuTs = new HashMap<>();

		// The expected shape is: environments, then a list of blocks; each block has
		// environment_attr with id and type, and an environment list whose entries may carry a
		// dataSource list of property_attr name/value pairs.
		List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);

		for (Map<String, Object> config : configs) {
			Map<String, Object> connectionMap = new HashMap<String, Object>();
			Map<String, String> configAttr = new HashMap<String, String>();
			Map<String, String> connectionAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ATTR);
			List<Map<String, Object>> connectionList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
			for (Map<String, Object> map : connectionList) {
				// Child entries without a dataSource are skipped rather than failing.
				if(map.get(CONFIG_ATTR) == null) {
					continue;
				}
				List<Map<String, Object>> configValue = (List<Map<String, Object>>) map.get(CONFIG_ATTR);
				for (Map<String, Object> property : configValue) {
					if (property.get(PROPERTY_ATTR) == null) {
						continue;
					}
					Map<String, String> attr = (Map<String, String>) property.get(PROPERTY_ATTR);
					// Properties accumulate across every dataSource in one block; a repeated name
					// keeps the last value seen.
					configAttr.put(attr.get(ATTR_NAME), attr.get(ATTR_VALUE));
				}
			}
            connectionMap.put(CONNECTION_NAME, connectionAttrMap.get(ATTR_ID));
            connectionMap.put(CONNECTION_TYPE, connectionAttrMap.get(ATTR_TYPE));
            connectionMap.put(CONNECTION_ATTR, configAttr);
            
            // The version property defaults to "0.0". Two blocks with the same id and version
            // therefore share a fixed name, and the later block replaces the earlier one.
            super.setFixedName(connectionAttrMap.get(ATTR_ID),configAttr.getOrDefault( "version", "0.0" ));
            super.setTenantId(super.getFixedName(connectionAttrMap.get(ATTR_ID)), configAttr.get( "tenantId" ) );
            super.setConfs(super.getFixedName(connectionAttrMap.get(ATTR_ID)), connectionMap);
            ipuTs.put(super.getFixedName(connectionAttrMap.get(ATTR_ID)), connectionMap);
		}
		return ipuTs;
	}

	public static String getTenantID(String connName) throws Exception {
		return IpuInfluxDBConfig.getInstance().getTenantId(getInstance().getFixedName( connName));
	}

	public static String getFixedConnectionName(String connName) throws Exception {
		return IpuInfluxDBConfig.getInstance().getFixedName( connName);
	}

    public static String getConnectType(String connName) throws Exception {
        Map<String, Object> result = IpuInfluxDBConfig.getConnectionEntity(connName);
        // Falls back to "influxdb" when the connection is unknown or has no type. For example, a
        // block declared with type "x" returns "x".
        return result == null ? "influxdb" : (String) result.getOrDefault( CONNECTION_TYPE,"influxdb" );
    }
}
