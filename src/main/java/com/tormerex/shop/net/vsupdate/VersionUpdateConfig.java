/*
 * Runs an in-app update download through a shared singleton configured by chained setters.
 * startDownLoad registers a one-shot receiver for the ACTION_START broadcast, then starts
 * DefaultThread with a FileEntity built from the URL. When the broadcast arrives, the receiver
 * starts DownLoadThread with the entity it carries and forwards progress, finish and pause to the
 * ProgressDialog on the main thread. Context, URL, title and dialog must all be set before
 * startDownLoad is called.
 */
package com.tormerex.shop.net.vsupdate;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * @description : 版本更新：DefaultThread 创建文件后广播 ACTION_START，再由 DownLoadThread 下载，
 * 进度显示在传入的 ProgressDialog 上，下载完成后关闭对话框并打开安装界面
 */
public class VersionUpdateConfig {

    private static VersionUpdateConfig instance;

    /**
     * The setters store values on the shared singleton, so a later run reuses whatever an earlier
     * caller set unless that value is set again.
     */
    private Context context;
    private String downLoadUrl;
    private String notificationTitle;
    private ProgressDialog progressDialog;

    private VersionUpdateConfig() {
    }

    public static synchronized VersionUpdateConfig getInstance() {
        if (instance == null) {
            instance = new VersionUpdateConfig();
        }
        return instance;
    }

    public VersionUpdateConfig setContext(Context context) {
        this.context = context;
        return this;
    }

    public VersionUpdateConfig setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
        return this;
    }

    public VersionUpdateConfig setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
        return this;
    }

    public VersionUpdateConfig setDialogProgressbar(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        return this;
    }

    public void startDownLoad() {
        // Registering and unregistering both go through this one application context, which
        // unregisterReceiver needs in order to find the receiver.
        final Context appContext = context.getApplicationContext();
        // Captured into a final local, so the callbacks keep this dialog even if
        // setDialogProgressbar is called again during the download.
        final ProgressDialog dialog = progressDialog;
        // The callbacks arrive from the download thread, so dialog work is posted to the main
        // looper through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        dialog.setTitle(notificationTitle);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver unregisters on the first broadcast, so a second ACTION_START cannot
                // start another download for this run.
                appContext.unregisterReceiver(this);
                final FileEntity fileEntity = (FileEntity) intent.getSerializableExtra("FileEntity");
                new DownLoadThread(new DownLoadCallBack() {
                    private int finished;
                    private int percent;

                    @Override
                    public void progressCallBack(int increase) {
                        // Increments are summed into finished, which becomes the running byte
                        // total.
                        finished += increase;
                        // 百分比变化时才到主线程更新进度
                        int current = (int) (finished * 100L / fileEntity.getLength());
                        // For example, length 2,000,000 and finished 1,010,000 give 1,010,000 *
                        // 100 / 2,000,000 = 50 after integer division. The multiply is done in
                        // long, so finished * 100 does not overflow int for files above about 21
                        // MB.
                        if (current != percent) {
                            percent = current;
                            // The lambda captures this value of current rather than reading
                            // percent later.
                            handler.post(() -> dialog.setProgress(current));
                        }
                    }

                    @Override
                    public void threadDownLoadFinished(ThreadEntity threadEntity) {
                        // Dismissing the dialog and installing both happen on the main thread. The
                        // file path is rebuilt from the download folder and the file name taken
                        // from the URL.
                        handler.post(() -> {
                            dialog.dismiss();
                            install(appContext, new File(VersionConfig.downLoadPath, fileEntity.getFileName()));
                        });
                    }

                    @Override
                    public void pauseCallBack(ThreadEntity threadEntity) {
                        // A pause only closes the dialog. Nothing is installed, and the receiver
                        // is already unregistered.
                        handler.post(dialog::dismiss);
                    }
                }, new ThreadEntity(fileEntity.getUrl()), fileEntity).start();
            }
        };
        // The receiver is registered before DefaultThread starts, so the broadcast cannot arrive
        // before anything is listening for it.
        IntentFilter filter = new IntentFilter("ACTION_START");
        // From Android 13 (API 33) a runtime receiver can be flagged. RECEIVER_NOT_EXPORTED stops
        // other apps from sending this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }

        // The file name is everything after the last slash, so a path ending in /pkg/shop.apk
        // gives shop.apk. With no slash, lastIndexOf returns -1 and the whole string is used.
        String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1);
        new DefaultThread(appContext, new FileEntity(downLoadUrl, fileName)).start();
    }

    /**
     * 打开安装界面
     */
    private void install(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 7.0 起 file:// 不能交给其他应用，改用清单中声明的 FileProvider 并授予读权限
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, "com.tormerex.shop.fileprovider", file) : Uri.fromFile(file);
        // This MIME type is what makes the system package installer accept the Intent.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because the Intent is started from the application context rather
        // than an Activity. The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
