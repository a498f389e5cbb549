/*
 * Read-only holder for image-and-text share content parsed from page script data, with field names
 * as JSON keys. hasAfter is an int flag, and any field absent from the JSON stays null or 0.
 */
package com.tormerex.shop.model.entity;

import java.util.List;

/**
 * JS shareApp 传来的图文分享内容
 */
public class ShareEntityJS {

    private List<String> imgs;
    private String content;
    private int hasAfter;
    private String productid;

    public List<String> getImgs() {
        return imgs;
    }

    public String getContent() {
        return content;
    }

    public int getHasAfter() {
        return hasAfter;
    }

    public String getProductid() {
        return productid;
    }
}
