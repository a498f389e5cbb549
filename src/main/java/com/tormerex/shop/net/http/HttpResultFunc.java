/*
 * Finds a RetrofitService method by name through reflection and invokes it with the stored
 * parameter map to get an Observable, then unwraps each BaseEntity response into its data. A
 * failed response becomes a ResultErrorException carrying the entity's message. For a successful
 * response, the message is stored through SPUtil under network_message before the data is
 * returned. The subscriber is only kept so callers can fetch it with getSubscriber.
 */
package com.tormerex.shop.net.http;

import android.support.v4.util.ArrayMap;

import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.net.RetrofitService;
import com.tormerex.shop.net.entity.BaseEntity;
import com.tormerex.shop.net.exception.ResultErrorException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * @description : 定义响应结果回调类 将BaseEntity<T>转换为T
 */
public class HttpResultFunc<T> implements Func1<BaseEntity<T>, T> {

    private Subscriber<T> subscriber;
    private ArrayMap<String, Object> arrayMap;
    private String methodName;

    public HttpResultFunc(Subscriber<T> subscriber, String methodName, ArrayMap<String, Object> arrayMap){
        this.subscriber = subscriber;
        this.methodName = methodName;
        this.arrayMap = arrayMap;
    }

    public Observable getObservable(RetrofitService service){
        Class<?> serviceClass = service.getClass();
        Observable observable = null;
        try
        {
            // getMethod matches only public methods whose single parameter type is exactly
            // ArrayMap. A missing method or a failed invoke is printed, and the method then
            // returns null.
            Method method = serviceClass.getMethod(methodName, ArrayMap.class);

            if(method != null){
                observable = (Observable) method.invoke(service, arrayMap);
            }
       }catch(NoSuchMethodException e){
           e.printStackTrace();
       }catch (InvocationTargetException e){
            e.printStackTrace();
       } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
       return observable;
    }

    @Override
    public T call(BaseEntity<T> result) {
        if (!result.isSuccess()){
            throw new ResultErrorException(result.getMessage());
        }
        SPUtil.put(MyApp.context, "network_message", result.getMessage());
        return result.getData();
    }

    public Subscriber getSubscriber(){
        return subscriber;
    }
}
