/*
 * Switches status-bar icons between dark and light by trying vendor-specific hooks before the
 * standard Android 6.0 flag. Each helper is a lambda that returns whether it applied the change.
 * setStatusBarMode tries MIUI, then Flyme, then the standard flag, and returns a code for the
 * first that succeeded. setLightMode later takes that code and reapplies dark icons through the
 * same helper without probing again.
 */
package com.tormerex.shop.common.util.theme;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tormerex.shop.common.util.systm.FlymeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏字体颜色：按系统（MIUI、Flyme、Android 6.0+）设置状态栏黑色字体
 */
public class StatusBarFontHelper {

    /**
     * These codes are returned by setStatusBarMode and passed back into setLightMode.
     */
    private static final int OTHER = 0;
    private static final int MIUI = 1;
    private static final int FLYME = 2;
    private static final int ANDROID_M = 3;

    private static final IStatusBarFontHelper ANDROID_M_HELPER = (activity, dark) -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Only the light-status-bar bit changes: OR sets it for dark icons and AND-NOT clears it,
        // so the other visibility bits stay as they were.
        decorView.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    };

    private static final IStatusBarFontHelper MIUI_HELPER = (activity, dark) -> {
        try {
            Window window = activity.getWindow();
            // On systems without this class, forName throws, and the catch makes the helper return
            // false.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // The second argument is the mask. With dark, the flag bit is written as set;
            // otherwise value 0 clears just that bit.
            setExtraFlags.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
            // MIUI 9 以后改用系统自带的方式
            ANDROID_M_HELPER.setStatusBarLightMode(activity, dark);
            return true;
        } catch (Exception e) {
            return false;
        }
    };

    private static final IStatusBarFontHelper FLYME_HELPER = (activity, dark) -> {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // If either field is missing, getDeclaredField throws and the helper returns false.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
            // Changes to the attributes object take effect only once it is set back on the window.
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    };

    /**
     * 设置状态栏字体颜色，返回生效的系统类型：1 MIUI，2 Flyme，3 Android 6.0+，0 都不支持
     */
    public static int setStatusBarMode(Activity activity, boolean dark) {
        // MIUI is tried first; when its reflection succeeds, its helper also applies the standard
        // flag.
        if (MIUI_HELPER.setStatusBarLightMode(activity, dark)) {
            return MIUI;
        }
        // The Flyme check runs before any reflection, so other systems skip straight to the
        // standard flag.
        if (FlymeUtils.isFlyme() && FLYME_HELPER.setStatusBarLightMode(activity, dark)) {
            return FLYME;
        }
        if (ANDROID_M_HELPER.setStatusBarLightMode(activity, dark)) {
            return ANDROID_M;
        }
        return OTHER;
    }

    /**
     * 按已知的系统类型设置状态栏黑色字体
     */
    public static void setLightMode(Activity activity, int type) {
        switch (type) {
            case MIUI:
                MIUI_HELPER.setStatusBarLightMode(activity, true);
                break;
            case FLYME:
                FLYME_HELPER.setStatusBarLightMode(activity, true);
                break;
            case ANDROID_M:
                ANDROID_M_HELPER.setStatusBarLightMode(activity, true);
                break;
            default:
                break;
        }
    }
}
