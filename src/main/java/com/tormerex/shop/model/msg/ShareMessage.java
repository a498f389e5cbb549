package com.tormerex.shop.model.msg;

/**
 * 分享成功，has_after 为 1 时领取分享奖励
 */
public class ShareMessage {
}
