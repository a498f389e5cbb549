/*
 * Uploads a single image file in the background and reports the outcome through UpProgressUpdate
 * on the main thread. begin() fires before the upload. The request sends the raw bytes as a POST
 * body, compressing files over 300 KB first. onPostExecute treats an empty result as a network
 * error, then parses the JSON reply into BaseEntity and calls success or error. Any exception
 * during the upload turns into an empty string rather than propagating, which is what routes it to
 * the network-error branch.
 */
package com.tormerex.shop.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.BitmapUtils;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.net.entity.BaseEntity;
import com.tormerex.shop.net.jk.UpProgressUpdate;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 传递三个参数
 * File:文件
 * Integer:更新UI，
 * String:返回结果
 */
public class UpFileAsyncTask extends AsyncTask<File, Integer, String> {

    private Context mContext;

    private boolean success = false;

    private UpProgressUpdate mUpProgressUpdate;

    /**
     * Leaves the context and callback null, so results are only logged and a parse failure shows
     * its toast with a null context.
     */
    public UpFileAsyncTask() {

    }

    public UpFileAsyncTask(Context context, UpProgressUpdate progressUpdate) {
        mContext = context;
        mUpProgressUpdate = progressUpdate;
    }

    @Override
    protected void onPreExecute() {
        if (mUpProgressUpdate != null) {
            mUpProgressUpdate.begin();
        }
    }

    //doInBackground：所有逻辑代码　执行逻辑的开始方法　其他方法的执行都和逻辑代码执行情况有关　不能手动调用
    @Override
    protected String doInBackground(File... files) {
        // Only the first file passed to execute() is uploaded.
        return uploadFile(files[0]);
    }

    //如果任务为执行完毕　可以调用此方法，内部被调用
    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    //逻辑方法执行完毕，表示任务执行完毕
    @Override
    protected void onPostExecute(String s) {
        LogUtil.d(String.valueOf(s));
        //上传失败时没有结果，在主线程回调错误
        if (TextUtils.isEmpty(s)) {
            if (mUpProgressUpdate != null) {
                mUpProgressUpdate.error("网络错误");
            }
            return;
        }
        try {
            // The data field is read as a String, and success passes it on with true.
            BaseEntity<String> entity = new Gson().fromJson(s, new TypeToken<BaseEntity<String>>() {
            }.getType());
            if (entity.isSuccess()) {
                if (mUpProgressUpdate != null) {
                    mUpProgressUpdate.success(String.valueOf(entity.getData()), true);
                }
            } else {
                if (mUpProgressUpdate != null) {
                    mUpProgressUpdate.error(String.valueOf(entity.getMessage()));
                }
            }
        } catch (Exception e) {
            ToastUtil.showDefaultToast(mContext, "JSON解析错误");
            LogUtil.d(e.getMessage());
            if (mUpProgressUpdate != null) {
                mUpProgressUpdate.error("JSON解析错误");
            }
        }

    }

    private String uploadFile(File file) {
        StringBuilder stringBuilder = new StringBuilder(RetrofitService.UP_IMAGE_URL);
        // The uid goes into the query string because the body carries only the image bytes.
        stringBuilder.append("?uid=").append(SPUtil.get(MyApp.context, "uid", ""));
        // Stays empty when any step throws, so onPostExecute reports "网络错误".
        String resultStr = "";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(stringBuilder.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000); // 连接超时
            conn.setReadTimeout(30 * 1000);// 读取超时
            conn.setDoOutput(true);// 允许输出
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            OutputStream out = new DataOutputStream(conn.getOutputStream());
            InputStream in;
            LogUtil.d(file.length() + "--");
            // 超过300KB时压缩后上传
            if (file.length() / 1024 > 300) {
                LogUtil.d("压缩上传");
                Bitmap bm = BitmapUtils.getBitmapFromFile(file);
                in = BitmapUtils.bmToIS(bm);
            } else {
                LogUtil.d("无压缩上传");
                in = new FileInputStream(file);
            }
            byte[] bufferOut = new byte[1024];
            int len;
            // Streams the chosen source in 1 KB chunks straight into the request body, with no
            // multipart framing.
            while ((len = in.read(bufferOut)) != -1) {
                out.write(bufferOut, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            StringBuilder buffer = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is rejoined with "\n" so the JSON text survives line splitting.
                buffer.append(line).append("\n");
            }
            resultStr = buffer.toString();
            reader.close();
        } catch (Exception e) {
            LogUtil.e("---->", e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resultStr;
    }


}
