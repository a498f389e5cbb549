/*
 * Application subclass that publishes app-wide singletons through static fields and sets up
 * third-party SDKs at startup. Before onCreate runs, the constructor stores the instance as
 * context and builds a shared QQ share listener. onCreate then creates and registers the WeChat
 * API, creates the Tencent instance from context, and initializes JPush. api and sTencent stay
 * null until onCreate has run, so code reading them depends on the application having been
 * created.
 */
package com.tormerex.shop.common.app;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends Application
{
    public static Context context;
    public static IUiListener sIUiListener;
    public static Tencent sTencent;
    public static IWXAPI api;
    public MyApp()
    {
        context = this;
        sIUiListener = new IUiListener() {
            @Override
            public void onComplete(Object object) {
                ToastUtil.showDefaultToast(context,"分享成功");
            }

            @Override
            public void onError(UiError uiError) {
                LogUtil.d(uiError.errorDetail,uiError.errorMessage,""+uiError.errorCode);
                ToastUtil.showDefaultToast(context,"分享失败");
                // On a failed or cancelled share, the stored has_after and productid entries are
                // cleared, while a completed share leaves them in place.
                SPUtil.remove(context,"has_after");
                SPUtil.remove(context,"productid");
            }

            @Override
            public void onCancel() {
                ToastUtil.showDefaultToast(context,"分享取消");
                SPUtil.remove(context,"has_after");
                SPUtil.remove(context,"productid");
            }
        };
    }

    private static ExecutorService sService;

    /**
     * The pool is created on the first call and the same instance is returned afterwards. A cached
     * pool reuses idle threads and starts new ones when none are free.
     */
    public static ExecutorService getExecutor() {
        if (sService == null) {
            sService = Executors.newCachedThreadPool();
        }
        return sService;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // 其中APP_ID是分配给第三方应用的appid，类型为String。
        sTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);

        JPushInterface.requestPermission(this);
        //初始化 JPush。
        JPushInterface.init(this);

    }
}
