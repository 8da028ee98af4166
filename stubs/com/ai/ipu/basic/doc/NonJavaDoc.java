package com.ai.ipu.basic.doc;

/** 框架 ipu-basic 的替身（stand-in）：标记不生成 JavaDoc 的类。 */
public @interface NonJavaDoc {
}
