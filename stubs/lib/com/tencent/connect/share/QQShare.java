// Stand-in for the QQ open SDK's QQShare (not the real SDK): the share parameter keys the app uses.
package com.tencent.connect.share;

/**
 * 分享到 QQ 好友的参数键
 */
public class QQShare {

    public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl";

    /** 图文分享 */
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    /** 纯图片分享，图片取 SHARE_TO_QQ_IMAGE_LOCAL_URL */
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 5;
}
