/*
 * Declares the app's Retrofit API. Every call is a form-encoded POST whose fields come from an
 * ArrayMap. The result arrives as an rx Observable of BaseEntity wrapping the endpoint's data
 * type. NetWorkInterceptor appends the uid field to all of these calls except sendsms, reg, login,
 * findpwd, appversion and wxlogin.
 */
package com.tormerex.shop.net;

import android.support.v4.util.ArrayMap;

import com.tormerex.shop.model.entity.CourseEntity;
import com.tormerex.shop.model.entity.LoginRegisterEntity;
import com.tormerex.shop.model.entity.SendCodeEntity;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.entity.VersionEntity;
import com.tormerex.shop.net.entity.BaseEntity;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface RetrofitService {
    String BASE_URL = "http://www.shop.example/api/app/";
    /**
     * Used directly by UpFileAsyncTask through HttpURLConnection rather than through this
     * interface, so the interceptor's uid handling does not apply; that task appends uid itself as
     * a query parameter.
     */
    String UP_IMAGE_URL = "http://www.shop.example/api/app/uploadheadimg";

    //获取验证码
    @FormUrlEncoded
    @POST("sendsms")
    Observable<BaseEntity<SendCodeEntity>> sendsms(@FieldMap ArrayMap<String, Object> map);

    //注册
    @FormUrlEncoded
    @POST("reg")
    Observable<BaseEntity<LoginRegisterEntity>> reg(@FieldMap ArrayMap<String, Object> map);

    //登录
    @FormUrlEncoded
    @POST("login")
    Observable<BaseEntity<LoginRegisterEntity>> login(@FieldMap ArrayMap<String, Object> map);

    //验证手机验证码
    @FormUrlEncoded
    @POST("checkyzm")
    Observable<BaseEntity<String>> checkyzm(@FieldMap ArrayMap<String, Object> map);

    //找回密码
    @FormUrlEncoded
    @POST("findpwd")
    Observable<BaseEntity<String>> findpwd(@FieldMap ArrayMap<String, Object> map);

    //获取用户信息
    @FormUrlEncoded
    @POST("info")
    Observable<BaseEntity<UserEntity>> info(@FieldMap ArrayMap<String, Object> map);

    //检查是否签到
    @FormUrlEncoded
    @POST("issign")
    Observable<BaseEntity<String>> issign(@FieldMap ArrayMap<String, Object> map);

    //用户签到
    @FormUrlEncoded
    @POST("sign")
    Observable<BaseEntity<String>> sign(@FieldMap ArrayMap<String, Object> map);

    //分享赚钱
    @FormUrlEncoded
    @POST("shareearn")
    Observable<BaseEntity<String>> shareearn(@FieldMap ArrayMap<String, Object> map);

    //获取课程信息
    @FormUrlEncoded
    @POST("courseinfo")
    Observable<BaseEntity<CourseEntity>> courseinfo(@FieldMap ArrayMap<String, Object> map);

    //修改登录密码
    @FormUrlEncoded
    @POST("updloginpwd")
    Observable<BaseEntity<String>> updloginpwd(@FieldMap ArrayMap<String, Object> map);

    //修改用户信息
    @FormUrlEncoded
    @POST("updinfo")
    Observable<BaseEntity<String>> updinfo(@FieldMap ArrayMap<String, Object> map);

    //个人中心订单信息
    @FormUrlEncoded
    @POST("ordercount")
    Observable<BaseEntity<int[]>> ordercount(@FieldMap ArrayMap<String, Object> map);

    //购物车数量
    @FormUrlEncoded
    @POST("cartcount")
    Observable<BaseEntity<Integer>> cartcount(@FieldMap ArrayMap<String, Object> map);

    //版本信息
    @FormUrlEncoded
    @POST("appversion")
    Observable<BaseEntity<VersionEntity>> appversion(@FieldMap ArrayMap<String, Object> map);

    //修改支付密码
    @FormUrlEncoded
    @POST("updpaypwd")
    Observable<BaseEntity<String>> updpaypwd(@FieldMap ArrayMap<String, Object> map);

    //余额充值
    @FormUrlEncoded
    @POST("recharge")
    Observable<BaseEntity<String>> recharge(@FieldMap ArrayMap<String, Object> map);

    //判断当前用户是否有未读消息
    @FormUrlEncoded
    @POST("userNoReadMessage")
    Observable<BaseEntity<Integer>> userNoReadMessage(@FieldMap ArrayMap<String, Object> map);

    //微信登录
    @FormUrlEncoded
    @POST("wxlogin")
    Observable<BaseEntity<LoginRegisterEntity>> wxlogin(@FieldMap ArrayMap<String, Object> map);

    //绑定手机号
    @FormUrlEncoded
    @POST("bindphone")
    Observable<BaseEntity<String>> bindphone(@FieldMap ArrayMap<String, Object> map);

    //绑定第三方
    @FormUrlEncoded
    @POST("bindopenid")
    Observable<BaseEntity<LoginRegisterEntity>> bindopenid(@FieldMap ArrayMap<String, Object> map);

}
