/*
 * Makes the status bar see-through so the window content draws beneath it. On Lollipop and later
 * it sets a transparent bar colour with layout-fullscreen flags; on KitKat it uses the translucent
 * flag; older versions are left unchanged. setImmersiveStatusBar applies this first and then, on
 * Marshmallow and later, switches dark status-bar icons on or off.
 */
package com.tormerex.shop.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏：透明、沉浸式
 */
public class StatusBarUtils {

    /**
     * 状态栏透明，内容延伸到状态栏下面（4.4 为半透明）
     */
    public static void transparencyBar(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. The
            // translucent flag is cleared because it would lay a tinted scrim over that colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The existing flags are OR-ed in, so other system UI settings are kept.
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 沉浸式状态栏
     *
     * @param dark 状态栏文字与图标是否为黑色（6.0 及以上有效）
     */
    public static void setImmersiveStatusBar(Activity activity, boolean dark) {
        transparencyBar(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            // Reads the flags left by transparencyBar, so the light-bar bit is added or cleared
            // without losing them.
            int flags = decorView.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
