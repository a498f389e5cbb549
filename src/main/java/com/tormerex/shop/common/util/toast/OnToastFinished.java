package com.tormerex.shop.common.util.toast;

/**
 * 提示完成的回调
 *
 */
public interface OnToastFinished {
    /**
     * 提示完成时回调
     */
    void onToastFinished();
}
