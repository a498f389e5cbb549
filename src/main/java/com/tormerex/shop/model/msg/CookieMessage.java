package com.tormerex.shop.model.msg;

/**
 * 登录状态改变，网页重新加载
 */
public class CookieMessage {
}
