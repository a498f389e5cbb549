/*
 * Manages WebView cookies and stored web data. synCookies and clearCookie change the shared
 * CookieManager and then call flush so the change reaches storage; flush uses CookieManager.flush
 * on Lollipop and later, and CookieSyncManager before that. clearWebViewCache creates a
 * short-lived WebView only to clear the cache shared by all WebViews.
 */
package com.tormerex.shop.common.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.tormerex.shop.common.app.MyApp;

/**
 * WebView 的 cookie 与缓存处理
 */
public class WebUtil {

    /**
     * 把 uid 以 cookie "uid=..." 写入该网址的域名
     */
    public static void synCookies(String url, String uid) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The URL decides the cookie's domain. Only uid is set, with no expiry or other
        // attributes.
        cookieManager.setCookie(url, "uid=" + uid);
        flush();
    }

    /**
     * 清除所有 cookie
     */
    @SuppressWarnings("deprecation")
    public static void clearCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Null means no completion callback is wanted.
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
        flush();
    }

    /**
     * 清除 WebView 的缓存与网页存储，需在主线程调用
     */
    public static void clearWebViewCache(Context context) {
        // clearCache(true) also deletes the disk files, and the cache is shared across the app's
        // WebViews, so a temporary view is enough; it is destroyed right after.
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();
        WebStorage.getInstance().deleteAllData();
    }

    @SuppressWarnings("deprecation")
    private static void flush() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            // On these older versions, CookieSyncManager must be created with a context before
            // sync can be called; MyApp.context supplies that context.
            CookieSyncManager.createInstance(MyApp.context).sync();
        }
    }
}
