/*
 * Hands a web page's file-choose request, along with the callback that receives the chosen URIs,
 * to an implementer.
 */
package com.tormerex.shop.interf;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 网页文件选择监听
 */
public interface OnFileChooserListener {
    void onFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
