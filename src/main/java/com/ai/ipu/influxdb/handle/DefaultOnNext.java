/*
 * Sample per-record callback for streamed queries that prints each record's time and value. It
 * never touches the Cancellable, so the stream is not stopped early.
 */
package com.ai.ipu.influxdb.handle;

import com.influxdb.Cancellable;
import com.influxdb.query.FluxRecord;

import java.util.function.BiConsumer;

public class DefaultOnNext implements BiConsumer<Cancellable, FluxRecord> {

    @Override
    public void accept( Cancellable cancellable, FluxRecord record ) {
        // 处理每条数据
        System.out.println( record.getTime() + ": " + record.getValue() );
    }

}
