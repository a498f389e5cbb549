/*
 * Background thread that probes a file's URL with a GET request. On an HTTP 200 response it
 * creates the download directory and an empty target file if they are missing, records the content
 * length in the FileEntity, and broadcasts ACTION_START with that entity attached. Any other
 * status or any exception sends no broadcast. Exceptions are only printed.
 */
package com.tormerex.shop.net.vsupdate;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @description : 创建下载文件
 */

public class DefaultThread extends Thread {

    private FileEntity fileEntity;
    private Context context;

    public DefaultThread(Context context, FileEntity fileEntity){
        this.context = context;
        this.fileEntity = fileEntity;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try{
            URL url = new URL(fileEntity.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK){
                //创建一个下载文件
                File dir = new File(VersionConfig.downLoadPath);
                if (!dir.exists()){
                    dir.mkdirs();
                }
                File file = new File(VersionConfig.downLoadPath, fileEntity.getFileName());
                if (!file.exists()){
                    file.createNewFile();
                }

                // getContentLength returns -1 when the server sends no length, and that value is
                // stored as it is.
                fileEntity.setLength(conn.getContentLength());
                //发送一个开始广播
                Intent intent = new Intent("ACTION_START");
                intent.putExtra("FileEntity", fileEntity);
                context.sendBroadcast(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(conn != null){
                conn.disconnect();
                conn = null;
            }
        }

    }
}
