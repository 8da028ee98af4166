package com.ai.ipu.basic.util;

/** 框架 ipu-basic 的替身（stand-in）：框架的业务异常。 */
public class IpuException extends Exception {
	public IpuException(String message) {
		super(message);
	}
}
