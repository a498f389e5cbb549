/*
 * Single hook that cancels the work tied to a progress dialog.
 */
package com.tormerex.shop.net.progress;

/**
 * @description : progress 接口用来触发取消事件
 */

public interface ProgressCancelListener {

    void onCancelProgress();
}
