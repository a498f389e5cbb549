/*
 * Parsed user profile that can be published as the process-wide current user: toJson replaces the
 * static JSON snapshot, and getValue reads any field from it by key.
 */
package com.tormerex.shop.model.entity;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * info 返回的用户信息；toJson() 把当前用户保存为静态 JSON，各页面通过 getValue(key) 读取
 */
public class UserEntity {

    /**
     * Starts empty, so getValue returns null for every key until toJson succeeds.
     */
    private static JSONObject sUser = new JSONObject();

    private String id;
    private String token;
    private String nickname;
    private String headimg;
    private String money;
    private String scores;
    private String user_type;
    private String tel;
    private String sex;
    private String birthday;
    private String province;
    private String city;
    private String unionid;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getUser_type() {
        return user_type;
    }

    /**
     * 保存为当前用户，服务器没有返回的字段 getValue 得到 null
     */
    public void toJson() {
        try {
            // By default Gson skips static fields and null values, so the snapshot never contains
            // sUser itself and absent fields have no key.
            sUser = new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            // On failure the previous snapshot stays in place.
            e.printStackTrace();
        }
    }

    public static Object getValue(String key) {
        return sUser.opt(key);
    }
}
