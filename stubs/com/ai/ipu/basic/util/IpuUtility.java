package com.ai.ipu.basic.util;

/** 框架 ipu-basic 的替身（stand-in）：只含 error，抛出 IpuException。 */
public class IpuUtility {
	public static void error(String message) throws IpuException {
		throw new IpuException(message);
	}
}
