/*
 * Holds the folder under the app's external files directory where update packages are saved. It is
 * computed once, when the class loads, so MyApp.context must already be set.
 */
package com.tormerex.shop.net.vsupdate;

import com.tormerex.shop.common.app.MyApp;

/**
 * @description : 安装包下载目录
 */
public class VersionConfig {

    public static final String downLoadPath = MyApp.context.getExternalFilesDir(null).getAbsolutePath() + "/shop/download/";
}
