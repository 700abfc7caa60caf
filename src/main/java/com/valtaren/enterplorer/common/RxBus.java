/*
 * Holds one process-wide event bus, created lazily on the first getDefault call. post feeds
 * objects into a serialized PublishProcessor, so any thread may post. toFlowable filters by class
 * and delivers only posts made after subscribing.
 */
package com.valtaren.enterplorer.common;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

public class RxBus {

    private final FlowableProcessor<Object> mBus;

    private RxBus(){
        mBus = PublishProcessor.create().toSerialized();
    }

    private static class RxBusHolder{
        private static final RxBus sInstance  = new RxBus();
    }

    public static RxBus getDefault(){
        return RxBusHolder.sInstance;
    }

    public void post(Object obj){
        mBus.onNext(obj);
    }

    public <T> Flowable<T> toFlowable(Class<T> tClass){
        return mBus.ofType(tClass);
    }

}
