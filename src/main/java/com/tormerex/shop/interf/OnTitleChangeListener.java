/*
 * Single callback that receives the page's new title string.
 */
package com.tormerex.shop.interf;

/**
 * 网页标题变化监听
 */
public interface OnTitleChangeListener {
    void setOnTitleChangeListener(String title);
}
