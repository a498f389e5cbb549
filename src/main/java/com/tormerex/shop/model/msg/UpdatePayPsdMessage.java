package com.tormerex.shop.model.msg;

/**
 * 支付密码修改完成，关闭相关页面
 */
public class UpdatePayPsdMessage {
}
