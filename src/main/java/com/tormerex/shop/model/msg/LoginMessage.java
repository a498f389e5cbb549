/*
 * Immutable event carrying the WeChat identity and profile fields returned to the login page. It
 * has the same shape as RegisterMessage, and the separate type keeps login and register results
 * apart.
 */
package com.tormerex.shop.model.msg;

/**
 * 登录页发起的微信授权结果
 */
public class LoginMessage {

    private String open_id;
    private String union_id;
    private String nickname;
    private String headimg;

    public LoginMessage(String open_id, String union_id, String nickname, String headimg) {
        this.open_id = open_id;
        this.union_id = union_id;
        this.nickname = nickname;
        this.headimg = headimg;
    }

    public String getOpen_id() {
        return open_id;
    }

    public String getUnion_id() {
        return union_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimg() {
        return headimg;
    }
}
