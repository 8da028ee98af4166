/*
 * RxJava consumer for reactive query results that prints each FluxRecord's timestamp and value to
 * stdout.
 */
package com.ai.ipu.influxdb.handle;

import com.influxdb.query.FluxRecord;

import io.reactivex.rxjava3.functions.Consumer;

public class DefaultReactiveOnNext implements Consumer<FluxRecord> {

    @Override
    public void accept( FluxRecord fluxRecord ) {
        System.out.println( fluxRecord.getTime() + ": " + fluxRecord.getValue() );
    }
}
