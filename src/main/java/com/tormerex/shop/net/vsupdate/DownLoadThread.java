/*
 * Downloads a ThreadEntity's URL into the FileEntity's file in the download directory, copying the
 * body in 1024-byte chunks. Each chunk is reported to the callback as an increment and added to
 * the entity's finished count. After the stream ends, threadDownLoadFinished is called with the
 * entity. A non-200 response or an exception ends the thread with no callback at all.
 */
package com.tormerex.shop.net.vsupdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @description : 定义一个下载线程用来下载文件
 */

public class DownLoadThread extends Thread {

    private DownLoadCallBack callBack;
    private ThreadEntity threadEntity;
    private FileEntity fileEntity;

    public DownLoadThread(DownLoadCallBack callBack, ThreadEntity threadEntity, FileEntity fileEntity){
        this.callBack  = callBack;
        this.threadEntity = threadEntity;
        this.fileEntity = fileEntity;

    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try{
            URL url = new URL(threadEntity.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");

            File file = new File(VersionConfig.downLoadPath, fileEntity.getFileName());
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK){
                is = conn.getInputStream();
                //在本地获取一个文件链接
                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1){
                    // Only len bytes of the buffer are valid. For example, a last read of 300
                    // bytes writes and reports 300, not 1024.
                    os.write(buffer, 0, len);
                    callBack.progressCallBack(len);
                    threadEntity.setFinished(threadEntity.getFinished() + len);
                }
                callBack.threadDownLoadFinished(threadEntity);
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Streams close before the connection disconnects. An IOException here is printed and
            // skips the rest of the cleanup.
            try{
                if(is != null){
                    is.close();
                    is = null;
                }
                if(os != null){
                    os.flush();
                    os.close();
                    os = null;
                }
                if(conn != null){
                    conn.disconnect();
                    conn = null;
                }
            }  catch (IOException e){
                e.printStackTrace();
            }

        }
    }
}
