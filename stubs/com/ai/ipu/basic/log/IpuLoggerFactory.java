package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 框架 ipu-basic 的替身（stand-in）：把 ILogger 交给 java.util.logging。 */
public class IpuLoggerFactory {
	public static ILogger createLogger(Class<?> clazz) {
		Logger logger = Logger.getLogger(clazz.getName());
		return new ILogger() {
			public void debug(String message) {
				logger.fine(message);
			}

			public void error(String message, Throwable e) {
				logger.log(Level.SEVERE, message, e);
			}
		};
	}
}
