/*
 * Converts dp and sp values to pixels using the display metrics. For example, 14dp at density 2.0
 * is 28px; sp also applies the user's font scale.
 */
package com.tormerex.shop.common.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp、sp 转换成像素
 */
public class TypedUtil {

    public static float getTypedValueInDP(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static float getTypedValueInSP(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }
}
