/*
 * Holds the uid and token from a login-style response; JSON parsing fills them, as there are no
 * setters.
 */
package com.tormerex.shop.model.entity;

/**
 * login / reg / wxlogin / bindopenid 返回的登录信息
 */
public class LoginRegisterEntity {

    private String uid;
    private String token;

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
