/*
 * Checks phone numbers and money amounts against regular expressions anchored at both ends. Null
 * input is rejected before any matching.
 */
package com.tormerex.shop.common.util;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegularUtils {

    /**
     * 大陆手机号：1 开头的 11 位数字，第二位 3-9
     */
    private static final String MOBILE = "^1[3-9]\\d{9}$";

    /**
     * 金额：非负数，最多两位小数，整数部分不以 0 开头（单独的 0 除外）
     */
    private static final String MONEY = "^(0|[1-9]\\d*)(\\.\\d{1,2})?$";

    public static boolean isMobileNo(String mobile) {
        return mobile != null && Pattern.matches(MOBILE, mobile);
    }

    /**
     * For example, "0.5" and "12.30" pass, while "01", "1." and "1.234" fail.
     */
    public static boolean money(String money) {
        return money != null && Pattern.matches(MONEY, money);
    }
}
