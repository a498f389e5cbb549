package com.tormerex.shop.model.msg;

/**
 * 切换主页 tab：0 首页 1 发现 2 玩 3 小店 4 我的
 */
public class MainMessage {

    private int type;

    public MainMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
