/*
 * Sample error callback that prints only the throwable's message to stdout; the stack trace is not
 * printed, and nothing is rethrown.
 */
package com.ai.ipu.influxdb.handle;

import java.util.function.Consumer;

public class DefaultOnError implements Consumer<Throwable> {

    /**
     * 当influxdb查询结果过程中发生错误时的异常处理
     *
     * @param throwable 发生的异常
     */
    @Override
    public void accept( Throwable throwable ) {
        System.out.println( "Error occurred: " + throwable.getMessage() );
    }
}
