/*
 * Read-only holder for a web-page share: image URL, link, title and description, each null when
 * missing from the parsed JSON.
 */
package com.tormerex.shop.model.entity;

/**
 * JS shareUrlApp 传来的网页分享内容
 */
public class ShareUrlEntityJS {

    private String imgUrl;
    private String link;
    private String title;
    private String desc;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
