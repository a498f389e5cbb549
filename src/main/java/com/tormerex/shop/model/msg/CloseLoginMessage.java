package com.tormerex.shop.model.msg;

/**
 * 关闭登录、注册页面
 */
public class CloseLoginMessage {
}
