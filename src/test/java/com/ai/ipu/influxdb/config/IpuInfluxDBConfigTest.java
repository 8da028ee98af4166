/*
 * Checks IpuInfluxDBConfig lookups against the configuration on the test classpath, and the
 * parsing of XML handed over as data. Connections are looked up by name: attributes, defaults for
 * missing values, the connect type with influxdb as fallback for unknown names, the tenant id and
 * the fixed name. parseIpuConfig takes the nested map that Dom4jHelper builds from XML. It
 * registers those environments while the shipped influxdb entry stays readable.
 */
package com.ai.ipu.influxdb.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.common.xml.Dom4jHelper;

public class IpuInfluxDBConfigTest {

	@Test
	public void readsTheShippedSettings() throws Exception {
		assertEquals("influxdbV1", IpuInfluxDBConfig.getConnectionEntity("influxdbV1").get("environment_id"));
		assertEquals("http://localhost:8086", IpuInfluxDBConfig.getConnectionAttr("influxdb", "urls"));
		assertEquals("ipu", IpuInfluxDBConfig.getConnectionDefaultAttr("influxdb", "bucket", "other"));
		// No bucket value is found for admin, so the default other comes back.
		assertEquals("other", IpuInfluxDBConfig.getConnectionDefaultAttr("admin", "bucket", "other"));
		assertEquals("influxdbV1", IpuInfluxDBConfig.getConnectType("influxdbV1"));
		// A name with no configuration gets the connect type influxdb rather than null or an
		// error.
		assertEquals("influxdb", IpuInfluxDBConfig.getConnectType("notConfigured"));
		assertEquals("ipu-tenant", IpuInfluxDBConfig.getTenantID("influxdb"));
		assertEquals("influxdb", IpuInfluxDBConfig.getFixedConnectionName("influxdb"));
	}

	@Test
	public void parsesConfigCentreData() throws Exception {
		// The environment id becomes the connection name and its type the connect type. Each
		// dataSource property becomes an attribute, with tenantId read as the tenant id.
		String xml = "<environments><environment id=\"centre\" type=\"influxdbV1\"><dataSource>"
				+ "<property name=\"db\" value=\"centredb\"/><property name=\"tenantId\" value=\"t1\"/></dataSource></environment></environments>";
		HashMap<String, Object> data = new Dom4jHelper(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getAll();

		Map<String, Object> parsed = IpuInfluxDBConfig.parseIpuConfig(data, "nacos");
		// The parsed result is keyed by the fixed connection name, not the raw id.
		assertTrue(parsed.containsKey(IpuInfluxDBConfig.getFixedConnectionName("centre")));
		assertEquals("centredb", IpuInfluxDBConfig.getConnectionAttr("centre", "db"));
		assertEquals("influxdbV1", IpuInfluxDBConfig.getConnectType("centre"));
		assertEquals("t1", IpuInfluxDBConfig.getTenantID("centre"));
		// Parsing new data keeps the connection that was configured before.
		assertEquals("ipu", IpuInfluxDBConfig.getConnectionAttr("influxdb", "bucket"));
	}

	@Test
	public void emptyConfigCentreDataIsAnError() {
		// An empty map is rejected, and the message names the source given as the second argument.
		IpuException e = assertThrows(IpuException.class, () -> IpuInfluxDBConfig.parseIpuConfig(new HashMap<>(), "nacos"));
		assertEquals("报文为空，请检查配置中心nacos是否有配置数据！", e.getMessage());
	}
}
