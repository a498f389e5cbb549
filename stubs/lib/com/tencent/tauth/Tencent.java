// Stand-in for the QQ open SDK's Tencent entry class (not the real SDK): hands shares to the QQ app by an Intent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.tencent.connect.share.QQShare;

import java.io.File;

/**
 * QQ 分享入口：装了 QQ 时把分享内容交给 QQ，没装时回调 onError。
 */
public class Tencent {

    private static final String TAG = "Tencent";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** QQ 返回结果时使用的请求码 */
    private static final int REQUEST_QQ_SHARE = 10103;
    private static final int ERROR_QQ_NOT_INSTALLED = -1;
    private static final int ERROR_IMAGE = -2;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        Log.i(TAG, "createInstance " + appId + " for " + context.getPackageName());
        return new Tencent(appId);
    }

    /**
     * 图文分享把标题、摘要、链接和图片地址作为文本交给 QQ，纯图片分享把本地图片经应用的 FileProvider
     * （authority 为 包名.fileprovider）交给 QQ；
     * 交出后回调 onComplete
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", QQ_PACKAGE + " not found"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        if (params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE) == QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
            String path = params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL);
            File file = new File(String.valueOf(path));
            if (!file.isFile()) {
                listener.onError(new UiError(ERROR_IMAGE, "image can not be shared", String.valueOf(path)));
                return;
            }
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            StringBuilder text = new StringBuilder();
            appendLine(text, params.getString(QQShare.SHARE_TO_QQ_TITLE));
            appendLine(text, params.getString(QQShare.SHARE_TO_QQ_SUMMARY));
            appendLine(text, params.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
            appendLine(text, params.getString(QQShare.SHARE_TO_QQ_IMAGE_URL));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, params.getString(QQShare.SHARE_TO_QQ_TITLE));
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        }
        Log.i(TAG, "shareToQQ appId " + mAppId + ": " + intent.getExtras());
        activity.startActivity(intent);
        // onComplete runs as soon as the Intent is started, before QQ has done anything. The QQ
        // SDK instead reports a share's result to the listener only after QQ returns, when the app
        // passes the result on through onActivityResultData.
        listener.onComplete(params);
    }

    private static void appendLine(StringBuilder text, String line) {
        if (line != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }

    /**
     * 处理 QQ 以 REQUEST_QQ_SHARE 返回的结果，不是则返回 false
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        handleResultData(data, listener);
        return true;
    }

    /**
     * 解析 QQ 返回的数据：有错误码回调 onError，否则回调 onComplete
     */
    public static void handleResultData(Intent data, IUiListener listener) {
        if (data == null) {
            listener.onCancel();
            return;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, String.valueOf(data.getStringExtra("key_error_msg")),
                    String.valueOf(data.getStringExtra("key_error_detail"))));
        } else {
            listener.onComplete(data.getStringExtra("key_response"));
        }
    }
}
