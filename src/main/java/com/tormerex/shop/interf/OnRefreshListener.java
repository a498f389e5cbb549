/*
 * Single callback reporting whether pull-to-refresh should currently be allowed.
 */
package com.tormerex.shop.interf;

/**
 * 网页是否可下拉刷新（滚动到顶部时为true）
 */
public interface OnRefreshListener {
    void setOnRefreshListener(boolean refreshable);
}
