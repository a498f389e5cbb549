package com.tormerex.shop.net.vsupdate;

import android.os.Environment;

/**
 * @description : 安装包下载目录
 */
public class VersionConfig {

    public static final String downLoadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shop/download/";
}
