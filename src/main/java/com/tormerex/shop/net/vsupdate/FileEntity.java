/*
 * Serializable holder for a download's URL, saved file name and total length. It travels as an
 * Intent extra, so the broadcast receiver in VersionUpdateConfig gets the details it needs to
 * start DownLoadThread.
 */
package com.tormerex.shop.net.vsupdate;

import java.io.Serializable;

/**
 * @description : 下载文件信息：地址、文件名、长度
 */
public class FileEntity implements Serializable {

    private String url;
    private String fileName;
    /**
     * Total byte count, 0 until setLength is called. VersionUpdateConfig divides by it to get
     * progress percentages.
     */
    private int length;

    public FileEntity(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
