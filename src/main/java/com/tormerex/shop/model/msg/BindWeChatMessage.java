/*
 * Immutable event carrying the openid and unionid from a WeChat authorization, used to bind them
 * to the signed-in account.
 */
package com.tormerex.shop.model.msg;

/**
 * 微信授权后绑定当前账号
 */
public class BindWeChatMessage {

    private String openid;
    private String unionid;

    public BindWeChatMessage(String openid, String unionid) {
        this.openid = openid;
        this.unionid = unionid;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }
}
