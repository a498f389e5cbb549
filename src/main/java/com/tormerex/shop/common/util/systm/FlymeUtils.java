/*
 * Detects the system by reflection, returning true only when android.os.Build has a public
 * hasSmartBar method.
 */
package com.tormerex.shop.common.util.systm;

import android.os.Build;

import java.lang.reflect.Method;

public final class FlymeUtils {
    /**
     * 是否是魅族的Flyme系统
     *
     * @return true：Flyme系统  false：非Flyme系统
     */
    public static boolean isFlyme() {
        boolean isMeizu = false;
        try {
            // getMethod throws rather than returning null when the method is absent, so the empty
            // catch leaves the result false.
            Method method = Build.class.getMethod("hasSmartBar");
            if (method != null) {
                isMeizu = true;
            }
        } catch (Exception e) {
        }
        return isMeizu;
    }
}
