/*
 * Read-only holder for the code identifier returned by the send-code request.
 */
package com.tormerex.shop.model.entity;

/**
 * sendsms 返回的验证码标识 icon，之后随注册/找回密码/绑定等请求回传
 */
public class SendCodeEntity {

    private String icon;

    public String getIcon() {
        return icon;
    }
}
