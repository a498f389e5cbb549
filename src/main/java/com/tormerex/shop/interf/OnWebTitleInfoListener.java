/*
 * Two callbacks: one passes the title text, the other shows or hides the title bar.
 */
package com.tormerex.shop.interf;

/**
 * WebFragment 通知宿主界面标题文字及标题栏是否显示
 */
public interface OnWebTitleInfoListener {
    void setOnTitleInfo(String titleInfo);

    void setOnTitleVisible(boolean visible);
}
