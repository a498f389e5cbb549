/*
 * Unwraps a BaseEntity response into its data as an Rx mapping function. A response that reports
 * failure becomes a ResultErrorException carrying the entity's message, which Rx delivers to the
 * downstream onError. The subscriber and file passed to the constructor are stored, and the
 * subscriber is returned through getSubscriber.
 */
package com.tormerex.shop.net.http;

import com.tormerex.shop.net.RetrofitService;
import com.tormerex.shop.net.entity.BaseEntity;
import com.tormerex.shop.net.exception.ResultErrorException;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * @description : 定义响应结果回调类 将BaseEntity<T>转换为T
 */
public class HttpImageFunc<T> implements Func1<BaseEntity<T>, T> {

    private Subscriber<T> subscriber;
    private File file;

    public HttpImageFunc(Subscriber<T> subscriber, File file){
        this.subscriber = subscriber;
        this.file = file;
    }

    public Observable getObservable(RetrofitService service){
        return null;
    }

    @Override
    public T call(BaseEntity<T> tBaseEntity) {
        if (!tBaseEntity.isSuccess()){
            throw new ResultErrorException(tBaseEntity.getMessage());
        }
        return tBaseEntity.getData();
    }

    public Subscriber getSubscriber(){
        return subscriber;
    }
}
