/*
 * Builds the app's working directory paths from the external files directory once, when the class
 * first loads, so MyApp.context must already be set. Every path ends in a slash, so file names can
 * be appended directly.
 */
package com.tormerex.shop.model.param;

import com.tormerex.shop.common.app.MyApp;

/**
 * 应用使用的本地目录，均在应用外部文件目录的 shop 目录下（无需存储权限）
 */
public class APPFilePath {

    private static final String ROOT_PATH = MyApp.context.getExternalFilesDir(null).getAbsolutePath() + "/shop/";

    //网页缓存
    public static final String WEBVIEW_CACHE_DIR = ROOT_PATH + "webcache/";
    //网页定位数据
    public static final String WEBVIEW_CACHE_LOCATION = ROOT_PATH + "weblocation/";
    //分享图片
    public static final String PHOTO_SHARE_PATH = ROOT_PATH + "share/";
    //拍照图片
    public static final String PHOTO_PATH = ROOT_PATH + "photo/";
    //压缩图片
    public static final String PHOTO_COMPRESS_PATH = ROOT_PATH + "compress/";
}
