/*
 * Writes debug and error lines under one tag. d and e join their arguments with single spaces. j
 * pretty-prints JSON text with a four-space indent and falls back to the raw text when it does not
 * parse.
 */
package com.tormerex.shop.common.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志工具，多个参数用空格拼接成一条日志
 */
public class LogUtil {

    private static final String TAG = "ShopLog";

    public static void d(String... msgs) {
        Log.d(TAG, join(msgs));
    }

    public static void e(String... msgs) {
        Log.e(TAG, join(msgs));
    }

    /**
     * 格式化输出 json，不是 json 时原样输出
     */
    public static void j(String json) {
        String msg;
        try {
            String text = json.trim();
            // A leading "[" selects array parsing and anything else selects object parsing. For
            // example, "[1,2]" prints each element on its own indented line.
            msg = text.startsWith("[") ? new JSONArray(text).toString(4) : new JSONObject(text).toString(4);
        } catch (JSONException e) {
            msg = json;
        }
        Log.d(TAG, msg);
    }

    /**
     * No separator goes before the first item, so ("a", "b") becomes "a b" and a call with no
     * arguments gives an empty string.
     */
    private static String join(String... msgs) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < msgs.length; i++) {
            if (i > 0) {
                builder.append(" ");
            }
            builder.append(msgs[i]);
        }
        return builder.toString();
    }
}
