/*
 * Holds the update-check result. All five fields are strings, version included, so comparing
 * version with an integer versionCode requires parsing it first.
 */
package com.tormerex.shop.model.entity;

/**
 * appversion 返回的版本信息；version 与本地 versionCode 比较，status 为 "1" 时强制更新
 */
public class VersionEntity {

    private String version;
    private String status;
    private String name;
    private String updatecontent;
    private String downloadurl;

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getUpdatecontent() {
        return updatecontent;
    }

    public String getDownloadurl() {
        return downloadurl;
    }
}
