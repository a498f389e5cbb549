/*
 * Small string helpers: an emptiness check that also treats the text "null" as empty, phone number
 * masking, date reformatting, and copying to the clipboard.
 */
package com.tormerex.shop.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringsUtil {

    /**
     * null、"" 以及 String.valueOf(null) 得到的 "null" 都视为空
     */
    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str) || TextUtils.equals("null", str);
    }

    /**
     * 手机号中间四位打码：13812341234 -> 138****1234
     */
    public static String phoneEncode(String phone) {
        // Every run of eleven digits has its middle four replaced. Text without such a run comes
        // back unchanged.
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * 服务器的 yyyy-MM-dd 转换成 yyyy/MM/dd（CalendarDialog 按 "/" 拆分解析），为空或无法识别时返回当天日期
     */
    public static String timeFormat(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        try {
            // Parsing stops after the date, so a trailing time part is ignored. Text that does not
            // start with a yyyy-MM-dd date throws ParseException.
            return format.format(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(time));
        } catch (ParseException e) {
            return format.format(new Date());
        }
    }

    /**
     * 复制文字到剪贴板
     */
    public static void copyStr(Context context, String str) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" is only a description; the clip holds str as plain text.
        manager.setPrimaryClip(ClipData.newPlainText("text", str));
    }
}
