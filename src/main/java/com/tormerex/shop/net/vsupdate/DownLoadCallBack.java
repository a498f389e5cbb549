/*
 * Receives byte increments, a thread-finished notice and a pause notice.
 */
package com.tormerex.shop.net.vsupdate;

/**
 * @description : 定义一个接口 回调
 */
public interface DownLoadCallBack {
    public void progressCallBack(int increase);

    public void threadDownLoadFinished(ThreadEntity threadEntity);

    public void pauseCallBack(ThreadEntity threadEntity);
}
