/*
 * Stores and reads values in one private SharedPreferences file. put chooses the typed setter from
 * the value's runtime class and writes with apply. get chooses the typed getter from the default
 * value's class, so a value must be read back with a default of the same type it was written with.
 * remove, clear and contains all work on the same file.
 */
package com.tormerex.shop.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取工具，所有数据存放在同一个文件 shop_sp 中
 */
public class SPUtil {

    private static final String FILE_NAME = "shop_sp";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 按值的类型保存数据；null 值等同于删除该键
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = getSp(context).edit();
        // A null value goes to putString, which SharedPreferences treats as removing the key.
        // Casting null to String does not throw.
        if (object == null || object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Any other type is saved as its toString text and can only be read back as a String.
            // For example, a Double 1.5 reads back as "1.5" when the default is a String.
            editor.putString(key, object.toString());
        }
        // apply queues the disk write and returns at once, and reads in this process see the new
        // value immediately.
        editor.apply();
    }

    /**
     * 按默认值的类型读取数据，没有该键时返回默认值
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = getSp(context);
        // A default of the wrong type, such as an Integer default for a stored String, makes
        // SharedPreferences throw ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default, or a default of any other type, is returned unchanged without reading
        // the file.
        return defaultObject;
    }

    /**
     * 移除某个键
     */
    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }

    /**
     * 清除所有数据
     */
    public static void clear(Context context) {
        getSp(context).edit().clear().apply();
    }

    /**
     * 是否存在某个键
     */
    public static boolean contains(Context context, String key) {
        return getSp(context).contains(key);
    }
}
