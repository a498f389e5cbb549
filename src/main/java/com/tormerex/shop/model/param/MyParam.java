package com.tormerex.shop.model.param;

import android.support.v4.util.ArrayMap;

import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.SPUtil;

/**
 * 请求参数：每次请求前 setArrayMap 重建，getArrayMap 取出交给 HttpResultFunc
 */
public class MyParam {

    private static ArrayMap<String, Object> arrayMap = new ArrayMap<>();

    /**
     * @param token  是否带上登录保存的 token
     * @param params 依次为 key, value, key, value...
     */
    public static void setArrayMap(boolean token, Object... params) {
        // 每次新建，已经发出的请求仍持有自己的参数
        arrayMap = new ArrayMap<>();
        if (token) {
            arrayMap.put("token", SPUtil.get(MyApp.context, "token", ""));
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            arrayMap.put(String.valueOf(params[i]), params[i + 1]);
        }
    }

    public static ArrayMap<String, Object> getArrayMap() {
        return arrayMap;
    }
}
