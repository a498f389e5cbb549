/*
 * A plain stand-in for WeChat's web API (api.weixin.qq.com), NOT the real service: the two calls the
 * app's WeChat sign-in makes, /sns/oauth2/access_token and /sns/userinfo, answered from its state as
 * WeChat documents them (errors as {"errcode","errmsg"} with HTTP 200). ShopServer serves it for the
 * host api.weixin.qq.com; the app reaches it when the system property wechat.api names
 * http://api.weixin.qq.com/ (the JVM's http proxy then brings the request here).
 * WeChat's app is played by the tests: authorize(nickname) is a made-up WeChat user confirming the
 * sign-in there, which gives the one-time code that WeChat hands to the app's callback screen.
 */
package com.tormerex.shop.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeChatApi {

    public static final String HOST = "api.weixin.qq.com";
    // 与 WXEntryActivity 中的 appid、secret 相同
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private final Map<String, Account> accounts = new HashMap<>(); // 昵称 -> 微信用户
    private final Map<String, Account> codes = new HashMap<>();    // 未用过的 code
    private final Map<String, Account> tokens = new HashMap<>();   // access_token

    private static class Account {
        String openid, unionid, nickname, headimgurl;
    }

    /** The WeChat user of that nickname (made up on first use) signs in: a one-time code for the app. */
    public synchronized String authorize(String nickname) {
        Account a = accounts.get(nickname);
        if (a == null) {
            a = new Account();
            a.openid = "o" + ShopServer.hex(14);
            a.unionid = "u" + ShopServer.hex(14);
            a.nickname = nickname;
            a.headimgurl = "http://thirdwx.qlogo.cn/mmopen/" + ShopServer.hex(8) + "/132";
            accounts.put(nickname, a);
        }
        String code = ShopServer.hex(16);
        codes.put(code, a);
        return code;
    }

    /** The unionid of the WeChat user of that nickname, or null. */
    public synchronized String unionid(String nickname) {
        Account a = accounts.get(nickname);
        return a == null ? null : a.unionid;
    }

    /** The answer to a GET of the path with the query's parameters, or null for an unknown path. */
    synchronized Map<String, Object> answer(String path, Map<String, String> p) {
        Map<String, Object> m = new LinkedHashMap<>();
        if ("/sns/oauth2/access_token".equals(path)) {
            if (!APP_ID.equals(p.get("appid"))) {
                return error(40013, "invalid appid");
            }
            if (!APP_SECRET.equals(p.get("secret"))) {
                return error(40125, "invalid appsecret");
            }
            if (!"authorization_code".equals(p.get("grant_type"))) {
                return error(40002, "invalid grant_type");
            }
            Account a = codes.remove(String.valueOf(p.get("code")));
            if (a == null) {
                return error(40029, "invalid code");
            }
            String token = ShopServer.hex(24);
            tokens.put(token, a);
            m.put("access_token", token);
            m.put("expires_in", 7200);
            m.put("refresh_token", ShopServer.hex(24));
            m.put("openid", a.openid);
            m.put("scope", "snsapi_userinfo");
            m.put("unionid", a.unionid);
            return m;
        }
        if ("/sns/userinfo".equals(path)) {
            Account a = tokens.get(String.valueOf(p.get("access_token")));
            if (a == null) {
                return error(40001, "invalid credential, access_token is invalid or not latest");
            }
            if (!a.openid.equals(p.get("openid"))) {
                return error(40003, "invalid openid");
            }
            m.put("openid", a.openid);
            m.put("nickname", a.nickname);
            m.put("sex", 0);
            m.put("province", "");
            m.put("city", "");
            m.put("country", "CN");
            m.put("headimgurl", a.headimgurl);
            m.put("privilege", new ArrayList<>());
            m.put("unionid", a.unionid);
            return m;
        }
        return null;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", code);
        m.put("errmsg", message);
        return m;
    }
}
