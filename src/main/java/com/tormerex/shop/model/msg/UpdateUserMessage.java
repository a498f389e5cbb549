/*
 * Immutable event whose int type selects which component reloads the user profile.
 */
package com.tormerex.shop.model.msg;

/**
 * 刷新用户信息：100 登录后由 MainActivity 获取，111 由我的页面刷新
 */
public class UpdateUserMessage {

    private int type;

    public UpdateUserMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
