package com.tormerex.shop.model.msg;

/**
 * 购物车有变化，重新获取购物车数量
 */
public class CartMessage {
}
