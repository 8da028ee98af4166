/*
 * Creates InfluxDB clients, caches them per thread by connection name, and returns the read/write
 * and admin wrappers. Settings come from the caller's JMap, or from IpuInfluxDBConfig for the
 * named connection when that map is null or empty. takeInfluxDBClient builds a 1.x client from
 * urls, username, password, db and rp, or a 2.x client from urls, token and an optional org and
 * bucket, depending on connectType. takeIpuInfluxDBReactive always builds the 2.x reactive client.
 * Because the caches are ThreadLocal, a client made on one thread is not seen by others, and close
 * and closeAll release only the calling thread's clients.
 */
package com.ai.ipu.influxdb;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.data.JMap;
import com.ai.ipu.data.impl.JsonMap;
import com.ai.ipu.influxdb.config.IpuInfluxDBConfig;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.reactive.InfluxDBClientReactive;
import com.influxdb.client.reactive.InfluxDBClientReactiveFactory;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.helper.StringUtil;

public class InfluxDBFactory {

	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(InfluxDBFactory.class);

	/**
	 * The key is only connName. A later call on the same thread with other params or another
	 * connectType gets the client built by the first call.
	 */
	private static ThreadLocal<Map<String, InfluxDBClient>> influxDBClients = new ThreadLocal<Map<String, InfluxDBClient>>() {
		@Override
		protected Map<String, InfluxDBClient> initialValue() {
			return new HashMap<>();
		}
	};

	private static ThreadLocal<Map<String, InfluxDBClientReactive>> influxDBReactives = new ThreadLocal<Map<String, InfluxDBClientReactive>>() {
		@Override
		protected Map<String, InfluxDBClientReactive> initialValue() {
			return new HashMap<>();
		}
	};

	/**
	 * A blank value falls back to "influxdb". Any type other than "influxdbV1" (case-insensitive)
	 * takes the 2.x path.
	 */
	private static String getInfluxDBConnectType(String connName, JMap influxDBParam) throws Exception {
		String influxDBConnectType;
		if(influxDBParam==null || influxDBParam.isEmpty() ){
			influxDBConnectType = IpuInfluxDBConfig.getConnectType(connName);
		}else{
			influxDBConnectType = influxDBParam.getString("connectType");
		}
		return StringUtil.isBlank(influxDBConnectType)? "influxdb" : influxDBConnectType;
	}

	/**
	 * A non-empty map fully replaces the configuration, so every required attribute must be in
	 * that map. With couldNull false, a blank value throws IpuException naming the attribute.
	 */
	static String getInfluxDBConfigAttr(String attrName,boolean couldNull, String connName, JMap influxDBParam) throws Exception {
		String influxDBConfigAttr;
		if (influxDBParam == null || influxDBParam.isEmpty()) {
			influxDBConfigAttr = IpuInfluxDBConfig.getConnectionAttr(connName,attrName);
		} else {
			influxDBConfigAttr = influxDBParam.getString(attrName);
		}

		if(!couldNull && StringUtil.isBlank(influxDBConfigAttr)){
			throw new IpuException("没有设置InfluxDB的数据库连接参数：" + attrName);
		}
		return influxDBConfigAttr;
	}
	/**
	 * 取InfluxDBClient，连接类型取自配置
	 * @param connName
	 * @return
	 * @throws Exception
	 */
	public static InfluxDBClient takeInfluxDBClient(String connName) throws Exception{
		JMap param = new JsonMap();
		return takeInfluxDBClient(connName, param);
	}

	/**
	 * Copies the configured environment_attr of connName and overrides connectType. The map is
	 * therefore non-empty, and every attribute is then read from it.
	 */
	public static InfluxDBClient takeInfluxDBClient(String connName, String connectType) throws Exception{
		JMap param = new JsonMap();
		param.putAll((Map<String, Object>) IpuInfluxDBConfig.getConnectionEntity(connName).get("environment_attr"));
		param.put("connectType", connectType);
		return takeInfluxDBClient(connName, param);
	}

	/**
	 * 取InfluxDBClient，V1/V2连接
	 * @param connName
	 * @param influxDBParam
	 * @return
	 * @throws Exception
	 */
	public static InfluxDBClient takeInfluxDBClient(String connName, JMap influxDBParam) throws Exception {
		String connectType = getInfluxDBConnectType(connName, influxDBParam);
		if (!influxDBClients.get().containsKey(connName)) {
			try {

				String influxDBUrls = getInfluxDBConfigAttr("urls",false, connName, influxDBParam);

				//如果是1.x版本
				if("influxdbV1".equalsIgnoreCase(connectType)){
					String influxDBUserName = getInfluxDBConfigAttr("username",false, connName, influxDBParam);
					String influxDBPassword = getInfluxDBConfigAttr("password",false, connName, influxDBParam);
					String influxDBDb = getInfluxDBConfigAttr("db",false, connName, influxDBParam);
					String influxDBRp =getInfluxDBConfigAttr("rp",false, connName, influxDBParam);
					influxDBClients.get().put(connName,InfluxDBClientFactory.createV1(influxDBUrls,influxDBUserName,influxDBPassword.toCharArray(),influxDBDb,influxDBRp));
				} else { //不然就是2.x版本
					String influxDBToken = getInfluxDBConfigAttr("token",false, connName, influxDBParam);
					String influxDBOrg = getInfluxDBConfigAttr("org",true, connName, influxDBParam);
					String influxDBBucket = getInfluxDBConfigAttr("bucket",true, connName, influxDBParam);

					// A blank org gives a token-only client. An org without a bucket gives a
					// client with a default org. Both values give defaults for org and bucket.
					if(StringUtil.isBlank(influxDBOrg)){
						influxDBClients.get().put(connName, InfluxDBClientFactory.create(influxDBUrls, influxDBToken.toCharArray()));
					}else if(StringUtil.isBlank(influxDBBucket)){
						influxDBClients.get().put(connName,InfluxDBClientFactory.create(influxDBUrls,influxDBToken.toCharArray(),influxDBOrg));
					}else{
						influxDBClients.get().put(connName,InfluxDBClientFactory.create(influxDBUrls,influxDBToken.toCharArray(),influxDBOrg,influxDBBucket));
					}
				}

				LOGGER.debug("建立InfluxDB连接" + influxDBUrls + "成功！");
			} catch (Throwable e) {
				throw e;
			}
		}
		return influxDBClients.get().get(connName);
	}

	public static InfluxDBClientReactive takeIpuInfluxDBReactive(String connectName) throws Exception {
		// A null map makes every attribute come from IpuInfluxDBConfig.
		return takeIpuInfluxDBReactive(connectName,null);
	}

	public static InfluxDBClientReactive takeIpuInfluxDBReactive(String connName, JMap influxDBParam) throws Exception {
		if (!influxDBReactives.get().containsKey(connName)) {
			try {

				String influxDBUrls = getInfluxDBConfigAttr("urls",false, connName, influxDBParam);
				String influxDBToken = getInfluxDBConfigAttr("token",false, connName, influxDBParam);
				String influxDBOrg = getInfluxDBConfigAttr("org",true, connName, influxDBParam);
				String influxDBBucket = getInfluxDBConfigAttr("bucket",true, connName, influxDBParam);

				if(StringUtil.isBlank(influxDBOrg)){
					influxDBReactives.get().put(connName, InfluxDBClientReactiveFactory.create(influxDBUrls, influxDBToken.toCharArray()));
				}else if(StringUtil.isBlank(influxDBBucket)){
					influxDBReactives.get().put(connName,InfluxDBClientReactiveFactory.create(influxDBUrls,influxDBToken.toCharArray(),influxDBOrg));
				}else{
					influxDBReactives.get().put(connName,InfluxDBClientReactiveFactory.create(influxDBUrls,influxDBToken.toCharArray(),influxDBOrg,influxDBBucket));
				}

				LOGGER.debug("建立InfluxDB连接" + influxDBUrls + "成功！");
			} catch (Throwable e) {
				throw e;
			}
		}
		return influxDBReactives.get().get(connName);
	}

	/**
	 * 取IInfluxDbRW，连接类型取自配置
	 * @param connName
	 * @return
	 * @throws Exception
	 */
	public static IInfluxDbRW takeIInfluxDBClient(String connName) throws Exception{
		JMap param = new JsonMap();
		return takeIInfluxDBClient(connName, param);
	}

	public static IInfluxDbRW takeIInfluxDBClient(String connName, String connectType) throws Exception{
		JMap param = new JsonMap();
		param.putAll((Map<String, Object>) IpuInfluxDBConfig.getConnectionEntity(connName).get("environment_attr"));
		param.put("connectType", connectType);
		return takeIInfluxDBClient(connName, param);
	}
	/**
	 * 取IInfluxDbRW，V1/V2连接
	 * @param connName
	 * @param influxDBParam
	 * @return
	 * @throws Exception
	 */
	public static IInfluxDbRW takeIInfluxDBClient(String connName, JMap influxDBParam) throws Exception{
		String connectType = getInfluxDBConnectType(connName, influxDBParam);
		// For 1.x the third constructor argument joins db and rp with a slash, e.g. db "metrics"
		// and rp "autogen" give "metrics/autogen". The caller's map is then assigned to param.
		// These wrappers bypass the thread cache, so a new instance is made on each call.
		if("influxdbV1".equalsIgnoreCase(connectType)){
			IpuInfluxDB ipuInfluxDB = new IpuInfluxDB(connName,null, getInfluxDBConfigAttr("db", false, connName, influxDBParam).concat("/").concat(getInfluxDBConfigAttr("rp", false, connName, influxDBParam)));
			ipuInfluxDB.param = influxDBParam;
			return ipuInfluxDB;
		}
		return new IpuInfluxDB(connName, influxDBParam);
	}

	/**
	 * 取IInfluxDbAdmin
	 * @return
	 * @throws Exception
	 */
	public static IInfluxDbAdmin takeIInfluxDBAdmin() throws Exception{
		JMap param = new JsonMap();
		return takeIInfluxDBAdmin(param);
	}

	/**
	 * 取IInfluxDbAdmin
	 * @param influxDBParam
	 * @return
	 * @throws Exception
	 */
	public static IInfluxDbAdmin takeIInfluxDBAdmin(JMap influxDBParam) throws Exception{
		// No caching: each call makes a new admin wrapper with the given map.
		return new IpuInfluxDBAdmin(influxDBParam);
	}

	/**
	 * The finally block empties both of this thread's maps even if a close throws, so later take
	 * calls build fresh clients.
	 */
	public static void closeAll() {
		try {
			influxDBClients.get().forEach((connName, influxDBClient) -> {
				influxDBClient.close();
			});
			influxDBReactives.get().forEach((connName, influxDBReactive) -> {
				influxDBReactive.close();
			});
		} finally {
			influxDBClients.get().clear();
			influxDBReactives.get().clear();
		}
	}

	/**
	 * Reactive and blocking clients share names, so both maps are checked. The entries are removed
	 * even when close fails.
	 */
	public static void close(String connName) throws Exception {
		try {
			if (influxDBReactives.get().get(connName) != null) {
				influxDBReactives.get().get(connName).close();
			}
			if (influxDBClients.get().get(connName) != null) {
				influxDBClients.get().get(connName).close();
			}
		} finally {
			influxDBReactives.get().remove(connName);
			influxDBClients.get().remove(connName);
		}
	}
}
