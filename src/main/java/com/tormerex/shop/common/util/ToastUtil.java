/*
 * Shows a short toast through the application context, so the toast holds no reference to the
 * calling activity.
 */
package com.tormerex.shop.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 提示
 */
public class ToastUtil {

    public static void showDefaultToast(Context context, String msg) {
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
