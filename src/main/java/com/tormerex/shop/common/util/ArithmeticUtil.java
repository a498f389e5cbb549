/*
 * Does decimal arithmetic on numbers given as strings with BigDecimal, so values such as prices
 * add up without binary floating-point error. Add, subtract, multiply and compare first check both
 * operands with RegularUtils.money and return an empty string (or false) when either fails; the
 * two division methods skip that check and parse directly. The plain variants keep BigDecimal's
 * natural scale, while the Decimal variants fix the number of decimal places with setScale.
 */
package com.tormerex.shop.common.util;

import java.math.BigDecimal;

public class ArithmeticUtil {

    /**
     * 加法
     *
     * @param v1
     * @param v2
     * @return resule的位数取多的
     */
    public static String add(String v1, String v2) {
        String result = "";
        if (RegularUtils.money(v1) && RegularUtils.money(v2)) {
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            // The sum keeps the larger scale of the two inputs: "1.5" + "2.25" gives "3.75", and
            // "1.50" + "2" gives "3.50".
            result = b1.add(b2).toString();
        }
        return result;
    }

    /**
     * 加法
     *
     * @param v1
     * @param v2
     * @param length 结果保留位,长度少的补0
     * @return
     */
    public static String addDecimal(String v1, String v2, int length) {
        String result = "";
        if (RegularUtils.money(v1) && RegularUtils.money(v2)) {
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            // Rounds half up after adding: "1.005" + "2" with length 2 is 3.005, which becomes
            // "3.01"; a shorter result is padded, so "1" + "2" with length 2 gives "3.00".
            result = b1.add(b2).setScale(length, BigDecimal.ROUND_HALF_UP).toString();
        }
        return result;
    }


    /**
     * 减法
     *
     * @param v1
     * @param v2
     * @return result 不足位数补零
     */
    public static String sub(String v1, String v2) {
        String result = "";
        if (RegularUtils.money(v1) && RegularUtils.money(v2)) {
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            // As with add, the result scale is the larger input scale: "5.00" - "1.5" gives
            // "3.50".
            result = b1.subtract(b2).toString();
        }
        return result;
    }

    /**
     * 减法
     *
     * @param v1
     * @param v2
     * @param length 结果保留位,长度少的补0
     * @return
     */
    public static String subDecimal(String v1, String v2, int length) {
        String result = "";
        if (RegularUtils.money(v1) && RegularUtils.money(v2)) {
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            result = b1.subtract(b2).setScale(length, BigDecimal.ROUND_HALF_UP).toString();
        }
        return result;
    }

    /**
     * 乘法
     *
     * @param v1
     * @param v2
     * @return result  以double形式表示的积
     */
    public static String mul(String v1, String v2) {
        String result = "";
        if (RegularUtils.money(v1) && RegularUtils.money(v2)) {
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            // The product is turned into a double before printing, so "0.1" × "3" gives "0.3", "2"
            // × "3" gives "6.0", and a product of 10000000 or more prints in E notation such as
            // "1.0E7".
            result = String.valueOf(b1.multiply(b2).doubleValue());
        }
        return result;
    }

    /**
     * 乘法
     *
     * @param v1
     * @param v2
     * @param length 保留位,多了取舍
     * @return
     */
    public static String mulDecimal(String v1, String v2, int length) {
        String result = "";
        if (RegularUtils.money(v1) && RegularUtils.money(v2)) {
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            // Rounds the exact product half up: "1.25" × "0.5" is 0.625, which with length 2
            // becomes "0.63".
            result = b1.multiply(b2).setScale(length, BigDecimal.ROUND_HALF_UP).toString();
        }
        return result;
    }

    /**
     * 除法
     *
     * @param v1  被除数
     * @param v2  除数
     * @return    result 商
     */
    public static String div(String v1, String v2) {
        String result = "";
        // With no money check here, a string that BigDecimal cannot parse throws
        // NumberFormatException instead of giving an empty result.
        BigDecimal b1 = new BigDecimal(v1);
        BigDecimal b2 = new BigDecimal(v2);
        // compareTo ignores scale, so "0" and "0.00" both count as a zero divisor and return the
        // fixed marker text instead of throwing ArithmeticException.
        if (b2.compareTo(BigDecimal.ZERO) == 0)
            return "0(除数为零)";
        else if (b1.divideAndRemainder(b2)[1].doubleValue() == 0) {
            result = String.valueOf(b1.divide(b2, BigDecimal.ROUND_HALF_UP).intValue());
        } else {
            // Otherwise four decimal places are kept, rounded half up, then printed as a double:
            // "10" / "4" gives "2.5", "1" / "3" gives "0.3333".
            result = String.valueOf(b1.divide(b2, 4, BigDecimal.ROUND_HALF_UP).doubleValue());
        }
        return result;
    }

    /**
     * 除法
     *
     * @param v1     被除数
     * @param v2     除数
     * @param length 结果保留小数点后n位,五舍六入
     * @return
     */
    public static String divDecimal(String v1, String v2, int length) {
        String result = "";
        BigDecimal b1 = new BigDecimal(v1);
        BigDecimal b2 = new BigDecimal(v2);
        if (b2.compareTo(BigDecimal.ZERO) == 0)
            return "0(除数为零)";
        else {
            // Rounds half down, so an exact half goes toward zero: "1" / "8" with length 2 is
            // 0.125 and gives "0.12", while "2" / "3" gives "0.67".
            result = b1.divide(b2, length, BigDecimal.ROUND_HALF_DOWN).toString();
        }
        return result;
    }

    /**
     * b1 是否 大于等于 b2
     *
     * @param v1
     * @param v2
     * @return
     */
    public static boolean compare(String v1, String v2) {
        boolean result = false;
        if (RegularUtils.money(v1) && RegularUtils.money(v2)) {
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            // compareTo ignores scale, so "2.0" and "2" count as equal and return true.
            if (b1.compareTo(b2) >= 0) {
                result = true;
            }
        } else {
            // Invalid input only logs and returns false, the same result as v1 being smaller.
            LogUtil.d("----", "false");
        }
        return result;
    }
}
