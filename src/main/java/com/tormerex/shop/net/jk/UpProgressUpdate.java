/*
 * Callbacks for start, success with a URL and flag, and an error message.
 */
package com.tormerex.shop.net.jk;

/**
 * @description : 下载的普通回调接口
 */

public interface UpProgressUpdate {
    void begin();
    void success(String url, boolean flag);
    void error(String msg);
}
