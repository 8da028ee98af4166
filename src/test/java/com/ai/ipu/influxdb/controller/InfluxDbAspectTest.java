/*
 * Checks the aspect in com.ai.ipu.influxdb.aspect. A Spring context scans the aspect and the
 * InfluxController declared here, with AspectJ auto-proxying so controller calls pass through the
 * advice. Both tests expect the factory's cached clients to be closed when a controller method
 * ends, whether it returns or throws. So a client taken inside the method differs from one taken
 * afterwards, and the thrown exception reaches the caller unchanged.
 */
package com.ai.ipu.influxdb.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.stereotype.Component;

import com.ai.ipu.influxdb.InfluxDBFactory;
import com.influxdb.client.InfluxDBClient;

public class InfluxDbAspectTest {
	/**
	 * Shared by both tests; it is created once before them and closed after them.
	 */
	static AnnotationConfigApplicationContext context;

	@Configuration
	@EnableAspectJAutoProxy
	@ComponentScan({ "com.ai.ipu.influxdb.aspect", "com.ai.ipu.influxdb.controller" })
	static class Application {
	}

	/** 切面点匹配的包（com..control*..）中的控制器 */
	@Component
	public static class InfluxController {
		public InfluxDBClient take() throws Exception {
			return InfluxDBFactory.takeInfluxDBClient("influxdb");
		}

		public void fail() throws Exception {
			InfluxDBFactory.takeInfluxDBClient("influxdb");
			throw new IllegalStateException("查询失败");
		}
	}

	@BeforeClass
	public static void startSpring() {
		context = new AnnotationConfigApplicationContext(Application.class);
	}

	@AfterClass
	public static void stopSpring() {
		context.close();
	}

	@Test
	public void closesTheClientsAfterTheMethodReturns() throws Exception {
		InfluxDBClient client = context.getBean(InfluxController.class).take();
		assertNotSame(client, InfluxDBFactory.takeInfluxDBClient("influxdb"));
	}

	@Test
	public void rethrowsAndClosesWhenTheMethodThrows() throws Exception {
		// Taken outside the controller, so only the failing controller call can have closed it.
		InfluxDBClient before = InfluxDBFactory.takeInfluxDBClient("influxdb");
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> context.getBean(InfluxController.class).fail());
		assertEquals("查询失败", e.getMessage());
		assertNotSame(before, InfluxDBFactory.takeInfluxDBClient("influxdb"));
	}
}
