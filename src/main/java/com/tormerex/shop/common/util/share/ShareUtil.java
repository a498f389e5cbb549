/*
 * Shares images from the share directory, either through intents aimed at WeChat screens or by
 * passing a local path to the QQ SDK. Every call reads the directory again through shareFiles, so
 * the images must be written there before any share method runs. The WeChat routes expose the
 * files as content URIs from this app's FileProvider, while QQ gets a plain absolute path.
 */
package com.tormerex.shop.common.util.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.tencent.connect.share.QQShare;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.model.param.APPFilePath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 分享已下载到 APPFilePath.PHOTO_SHARE_PATH 的图片：多图到微信朋友圈/好友，单图到QQ
 */
public class ShareUtil {

    /**
     * 多图加文字分享到微信朋友圈
     */
    public static void sharePictrueAndTextToFriends(Activity activity, String text) {
        // The timeline screen gets the same multi-image intent as the friend share, with the
        // caption text added as an extra.
        Intent intent = weChatIntent(activity, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.putExtra("Kdescription", text);
        activity.startActivity(intent);
    }

    /**
     * 多图分享给微信好友
     */
    public static void shareToFriend(Activity activity) {
        activity.startActivity(weChatIntent(activity, "com.tencent.mm.ui.tools.ShareImgUI"));
    }

    /**
     * 第一张图片分享到QQ，结果回调 MyApp.sIUiListener
     */
    public static void qqShare(Activity activity) {
        File[] files = shareFiles();
        if (files.length == 0) {
            ToastUtil.showDefaultToast(activity, "没有可分享的图片");
            return;
        }
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        // The list is sorted, so files[0] is the file whose name sorts first as a string.
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, files[0].getAbsolutePath());
        MyApp.sTencent.shareToQQ(activity, params, MyApp.sIUiListener);
    }

    /**
     * 微信的系统分享界面，图片经本应用的 FileProvider 以 content 地址交出
     */
    private static Intent weChatIntent(Activity activity, String className) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : shareFiles()) {
            // getUriForFile throws IllegalArgumentException unless a provider with this exact
            // authority is declared and its configured paths cover the share directory.
            uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName("com.tencent.mm", className));
        // Without this grant the receiving app cannot open the content URIs in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent;
    }

    /**
     * 按文件名排序，下载时以序号开头，二维码图在最前
     */
    private static File[] shareFiles() {
        File[] files = new File(APPFilePath.PHOTO_SHARE_PATH).listFiles();
        // listFiles returns null when the directory does not exist or cannot be read, and an empty
        // array keeps the callers' loops and length checks working.
        if (files == null) {
            return new File[0];
        }
        // File compares path names as strings, so "10.jpg" sorts before "2.jpg". Numeric prefixes
        // need equal width to keep download order.
        Arrays.sort(files);
        return files;
    }
}
