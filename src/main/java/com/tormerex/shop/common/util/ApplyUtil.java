/*
 * Answers questions about installed packages through PackageManager: whether two fixed third-party
 * packages are present, and which version this app has. Every check calls getPackageInfo, and a
 * NameNotFoundException from that call means the package is absent.
 */
package com.tormerex.shop.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息：本应用版本、第三方应用是否安装
 */
public class ApplyUtil {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /**
     * 是否安装了微信
     */
    public static boolean checkWeChat(Context context) {
        return isInstalled(context, WECHAT_PACKAGE);
    }

    /**
     * 是否安装了 QQ
     */
    public static boolean checkQQ(Context context) {
        return isInstalled(context, QQ_PACKAGE);
    }

    /**
     * 本应用版本
     *
     * @return [0] versionName，[1] versionCode
     */
    @SuppressWarnings("deprecation")
    public static String[] getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is turned into text so that the name and the code fit in one String
            // array: index 0 is the name and index 1 is the code.
            return new String[]{info.versionName, String.valueOf(info.versionCode)};
        } catch (PackageManager.NameNotFoundException e) {
            // This runs only if this app's own package is not found. Callers still get a
            // two-element array, so reading [1] cannot go out of bounds.
            return new String[]{"", "0"};
        }
    }

    /**
     * Presence is decided only by whether getPackageInfo throws. Flags 0 asks for no extra
     * details.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
