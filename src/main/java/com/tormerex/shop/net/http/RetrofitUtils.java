/*
 * Builds one Retrofit service on an OkHttp client with NetWorkInterceptor, Gson conversion and the
 * RxJava call adapter, and runs requests described by HttpResultFunc objects through it. The first
 * getInstance call builds the client and the service, and later calls reuse them. doHttp asks the
 * func for an Observable from that service, maps each value through the same func, and hands the
 * result to the func's own subscriber.
 */
package com.tormerex.shop.net.http;

import com.tormerex.shop.net.NetWorkInterceptor;
import com.tormerex.shop.net.RetrofitService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @description : Retrofit 单例，发送 HttpResultFunc 描述的请求
 */
public class RetrofitUtils {

    /**
     * Created lazily by getInstance, which is synchronized on the class, so concurrent first calls
     * still build only one client and service.
     */
    private static RetrofitUtils instance;
    private RetrofitService service;

    private RetrofitUtils() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new NetWorkInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RetrofitService.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        // Retrofit makes the RetrofitService implementation here; every request sent by doHttp
        // goes through this one object.
        service = retrofit.create(RetrofitService.class);
    }

    public static synchronized RetrofitUtils getInstance() {
        if (instance == null) {
            instance = new RetrofitUtils();
        }
        return instance;
    }

    /**
     * 子线程请求，主线程回调 func 中的 subscriber
     */
    @SuppressWarnings("unchecked")
    public <T> void doHttp(HttpResultFunc<T> func) {
        // One HttpResultFunc plays all three roles for a request: it supplies the Observable, it
        // is the map function applied to each emitted value, and it supplies the subscriber.
        func.getObservable(service)
                .map(func)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(func.getSubscriber());
    }
}
