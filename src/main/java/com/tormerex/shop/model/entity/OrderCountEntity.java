package com.tormerex.shop.model.entity;

/**
 * 订单数量 (MyFragment 的 ordercount 回调类型，不读取任何字段)
 */
public class OrderCountEntity {
}
