/*
 * Returns today's date as yyyy-MM-dd text in the device time zone, so calls on the same local day
 * give equal strings.
 */
package com.tormerex.shop.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具
 */
public class DateTimeUtil {

    /**
     * 当前日期，格式 yyyy-MM-dd（用于判断当天是否已签到）
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
