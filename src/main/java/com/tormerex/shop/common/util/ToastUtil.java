package com.tormerex.shop.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 提示，复用同一个 Toast，连续提示时只替换文字
 */
public class ToastUtil {

    private static Toast sToast;

    public static void showDefaultToast(Context context, String msg) {
        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(msg);
            sToast.setDuration(Toast.LENGTH_SHORT);
        }
        sToast.show();
    }
}
