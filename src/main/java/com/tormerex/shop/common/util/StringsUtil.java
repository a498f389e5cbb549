package com.tormerex.shop.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * 把服务器返回的日期转换成 yyyy/MM/dd（CalendarDialog 按 "/" 拆分解析）。
     * 支持 yyyy-MM-dd[ HH:mm:ss]、yyyy/M/d、/Date(毫秒)/ 以及 10 位秒或 13 位毫秒时间戳；
     * 为空或无法识别时返回当天日期
     */
    public static String timeFormat(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        if (!isEmpty(time)) {
            Matcher date = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})").matcher(time);
            if (date.find()) {
                return String.format(Locale.CHINA, "%s/%02d/%02d", date.group(1),
                        Integer.parseInt(date.group(2)), Integer.parseInt(date.group(3)));
            }
            Matcher stamp = Pattern.compile("-?\\d{10,}").matcher(time);
            if (stamp.find()) {
                long millis = Long.parseLong(stamp.group());
                if (stamp.group().replace("-", "").length() == 10) {
                    millis = millis * 1000;
                }
                return format.format(new Date(millis));
            }
        }
        return format.format(new Date());
    }

    /**
     * 复制文字到剪贴板
     */
    public static void copyStr(Context context, String str) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("text", str));
    }
}
