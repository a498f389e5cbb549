/*
 * A WebView whose constructor turns on JavaScript, DOM and database storage, an app cache under
 * WEBVIEW_CACHE_DIR, geolocation and file access, and adds a marker to the user agent. An inner
 * chrome client forwards page titles and file-chooser requests to listeners set through the
 * setters, and asks the user before sharing location. Touch-downs tell the refresh listener
 * whether the page is scrolled to its top. Two animation helpers drive the ProgressBar held in
 * mProgressbar: one steps its progress, the other fills it to 100 while fading it out, then hides
 * it and clears isAnimStart.
 */
package com.tormerex.shop.common.weight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.interf.OnFileChooserListener;
import com.tormerex.shop.interf.OnRefreshListener;
import com.tormerex.shop.interf.OnTitleChangeListener;
import com.tormerex.shop.model.param.APPFilePath;

/**
 * Description:带进度条的自定义网页
 */
public class ProgressWebView extends WebView {
    private ProgressBar mProgressbar;


    public ProgressBar getProgressbar() {
        return mProgressbar;
    }

    /**
     * 最大加载timer
     */
    public static final int WEB_LOADING_TIME = 30;

    /**
     * 最大加载进度
     */
    public static final int WEB_LOADING_PROGRESS = 40;

    /**
     * 当前加载进度
     */
    private int curProgress;

    private boolean isAnimStart;
    private OnTitleChangeListener mOnTitleChangeListener;

    public void setAnimStart(boolean animStart) {
        isAnimStart = animStart;
    }

    private OnFileChooserListener mOnFileChooserListener;
    private OnRefreshListener mOnRefreshListener;

    public void setOnFileChooserListener(OnFileChooserListener onFileChooserListener) {
        mOnFileChooserListener = onFileChooserListener;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setOnTitleChangeListener(OnTitleChangeListener onTitleChangeListener) {
        mOnTitleChangeListener = onTitleChangeListener;
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //数据库路径
        getSettings().setDatabasePath(APPFilePath.WEBVIEW_CACHE_DIR);
        //缓存路径
        getSettings().setAppCachePath(APPFilePath.WEBVIEW_CACHE_DIR);
        //激活网络缓存
        getSettings().setAppCacheEnabled(true);
        //设置缓存最大容量
        getSettings().setAppCacheMaxSize(5 * 1024 * 1024);

        // 开启 database storage API 功能
        getSettings().setDatabaseEnabled(true);
        // 支持通过JS打开新窗口
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 开启 JavaScript 支持
        getSettings().setJavaScriptEnabled(true);
        //开启地理位置权限
        getSettings().setGeolocationEnabled(true);
        //DOM local storage API支持
        getSettings().setDomStorageEnabled(true);

        // Geolocation permissions use their own path, separate from the database and app cache
        // directory set above.
        getSettings().setGeolocationDatabasePath(APPFilePath.WEBVIEW_CACHE_LOCATION);

        getSettings().setPluginState(WebSettings.PluginState.ON);
        //设置默认编码格式为utf-8
        getSettings().setDefaultTextEncodingName("utf-8");

        String ua = getSettings().getUserAgentString();
        // Keeps the platform user agent and appends a fixed marker after a semicolon, so requests
        // from this view carry both.
        getSettings().setUserAgentString(ua + ";minjiapp");

        getSettings().setUseWideViewPort(true);//将图片调整到分辨率的宽度

        //其他细节操作
        getSettings().setLoadsImagesAutomatically(true); //支持自动加载图片
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setAllowFileAccess(true);  //设置可以访问文件

        // Installing this client is what routes the title, file-chooser and location events below
        // to the listeners.
        setWebChromeClient(new MyWebChromeClient());
    }

    /**
     * Each listener is read at the moment of the callback and checked for null, so the setters can
     * be called before or after pages load.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is only logged here. The base call keeps the default behaviour.
            LogUtil.e("url", getUrl() + "   ," + newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Null titles are dropped, and so is any title containing "?" or "html", such as
            // "index.html". Only the remaining titles reach the listener.
            if (title != null && !title.contains("?") && !title.contains("html")) {
                if (mOnTitleChangeListener != null) {
                    mOnTitleChangeListener.setOnTitleChangeListener(title);
                }
            }
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mOnFileChooserListener != null) {
                mOnFileChooserListener.onFileChooser(webView, filePathCallback, fileChooserParams);
            }
            // Returning true tells the WebView the app owns the request. Whoever receives
            // filePathCallback must invoke it to complete or abandon the selection.
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            LogUtil.d("创建新窗口：", "isDialog:" + isDialog, "isUserGesture:" + isUserGesture, "message:" + resultMsg.toString());
            // Only logs. The base WebChromeClient returns false, so no new window is opened.
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            LogUtil.e("onGeolocationPermissionsShowPrompt", "6.0以上手机权限设置");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("位置信息");
            // The third invoke argument is false, so the answer is not retained and the prompt
            // appears again on the next request. Cancelling the dialog counts as a refusal.
            builder.setMessage("允许" + origin + "获取您的地理位置信息吗？")
                    .setCancelable(true)
                    .setPositiveButton("允许", (dialog, id) -> callback.invoke(origin, true, false))
                    .setNegativeButton("不允许", (dialog, id) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false));
            builder.create().show();
        }
    }


    private void startDismissAnimation(int progress) {
        // Fades the bar from opaque to transparent over 1000 ms while filling its progress toward
        // 100.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mProgressbar, "alpha", 1.0f, 0.0f);
        anim.setDuration(1000);  // by default, it's 300ms
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(valueAnimator -> {
            float fraction = valueAnimator.getAnimatedFraction();      // 0.0f ~ 1.0f
            // Starting at 60, the offset is 40, so at a fraction of 0.5 the bar shows 80 and at
            // 1.0 it shows 100.
            int offset = 100 - progress;
            mProgressbar.setProgress((int) (progress + offset * fraction));
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the fade, progress returns to 0 and the bar is hidden, so a later load
                // starts from an empty, unseen bar. isAnimStart, set through setAnimStart, is
                // cleared here.
                mProgressbar.setProgress(0);
                mProgressbar.setVisibility(View.GONE);
                isAnimStart = false;
            }
        });
        anim.start();
    }

    private void startProgressAnimation(int newProgress) {
        // curProgress is read but not changed here, so each step animates from whatever value it
        // holds to newProgress over 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(mProgressbar, "progress", curProgress, newProgress);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On each touch-down the listener learns whether the page is at its top, meaning scrollY
        // is 0 or less. The event then always continues to the WebView's own handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mOnRefreshListener != null)
                    mOnRefreshListener.setOnRefreshListener(getScrollY() <= 0);
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
