package com.ai.ipu.basic.log;

/** 框架 ipu-basic 的替身（stand-in）：日志接口，只含本项目调用的方法。 */
public interface ILogger {
	void debug(String message);

	void error(String message, Throwable e);
}
