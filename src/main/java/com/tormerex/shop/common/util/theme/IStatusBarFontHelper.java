package com.tormerex.shop.common.util.theme;

import android.app.Activity;

/**
 * Implementations return whether the status bar font mode could be applied on the current system.
 */
public interface IStatusBarFontHelper {
    /**
     * 设置状态栏黑色字体
     *
     * @param activity
     * @param dark      是否把状态栏字体及图标颜色设置为黑色
     */
    public boolean setStatusBarLightMode(Activity activity, boolean dark);
}
