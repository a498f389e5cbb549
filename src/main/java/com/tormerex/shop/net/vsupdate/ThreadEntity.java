/*
 * Holds one download thread's URL and its count of finished bytes. DownLoadThread receives one,
 * and its finish and pause callbacks receive a ThreadEntity.
 */
package com.tormerex.shop.net.vsupdate;

/**
 * @description : 下载线程信息：地址、已下载字节数
 */
public class ThreadEntity {

    private String url;
    /**
     * Starts at 0 and changes only through setFinished.
     */
    private int finished;

    public ThreadEntity(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}
