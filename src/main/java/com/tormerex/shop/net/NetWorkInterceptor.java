/*
 * An OkHttp interceptor that logs each request and response with timing. For form-encoded POSTs it
 * rebuilds the body so it can append the stored uid field, except for the six endpoints checked by
 * URL suffix. Multipart bodies are passed through unchanged apart from logging their part count.
 */
package com.tormerex.shop.net;

import android.annotation.SuppressLint;

import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.SPUtil;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetWorkInterceptor implements Interceptor {

    @SuppressLint("DefaultLocale")
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The start time is taken before any body rewriting, so the logged duration includes it.
        long t1 = System.nanoTime();
        LogUtil.e("Interceptor", String.format("发送请求: 【%s】 %s%n%s",
                request.url(), chain.connection(), request.headers()));
        if (request.method().equals("POST")) {
            if (request.body() instanceof FormBody) {
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                FormBody formBody = (FormBody) request.body();
                for (int i = 0; i < formBody.size(); i++) {
                    // Copies the already-encoded names and values so they are not encoded a second
                    // time.
                    bodyBuilder.addEncoded(formBody.encodedName(i), formBody.encodedValue(i));
                }
                // These endpoints run before a user is known; the uid falls back to an empty
                // string when none is stored.
                if (!request.url().url().toString().endsWith("login") && !request.url().url().toString().endsWith("reg")
                        && !request.url().url().toString().endsWith("sendsms") && !request.url().url().toString().endsWith("findpwd")
                        && !request.url().url().toString().endsWith("appversion") && !request.url().url().toString().endsWith("wxlogin")) {
                    formBody = bodyBuilder
                            .addEncoded("uid", String.valueOf(SPUtil.get(MyApp.context, "uid", "")))
                            .build();
                }
                // When the uid was not added, formBody is still the original body, so the request
                // keeps the same fields.
                request = request.newBuilder().post(formBody).build();
                if (request.body()!=null){
                    for (int i = 0; i < ((FormBody) request.body()).size(); i++) {
                        // Values are URL-decoded as UTF-8 only for the log, not in the body sent.
                        LogUtil.e("Interceptor",String.format("发送请求参数: 【%s--->%s】", formBody.encodedName(i),URLDecoder.decode
                                (formBody.encodedValue(i),"UTF-8")));
                    }
                }

            } else if (request.body() instanceof MultipartBody){
                LogUtil.d(String.valueOf(((MultipartBody) request.body()).size()));
            }
        }

        Response response = chain.proceed(request);

        // peekBody copies at most 1 MiB (1,048,576 bytes) and leaves the real body unread for the
        // caller; longer responses appear cut off in the log.
        ResponseBody responseBody = response.peekBody(1024 * 1024);
        long t2 = System.nanoTime();
        // Converts nanoseconds to milliseconds, e.g. 12,345,678 ns divided by 1e6 logs as 12.3ms.
        LogUtil.e("Interceptor", String.format("接收响应: 【%s】 %n返回json:【%s】 %.1fms%n%s",
                response.request().url(),
                responseBody.string(),
                (t2 - t1) / 1e6d,
                response.headers()));
        return response;
    }

}
