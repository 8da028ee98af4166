/*
 * Sample completion callback that prints "Query completed" to stdout when an InfluxDB operation
 * finishes.
 */
package com.ai.ipu.influxdb.handle;

/**
 * 完成处理接口实现示例，根据实际需求进行扩展和修改。
 *
 */
public class DefaultOnComplete implements Runnable {

    /**
     * 当influxdb操作完成后执行的内容，该实现中输出“Query completed”
     */
    @Override
    public void run() {
        System.out.println( "Query completed" );
    }
}
