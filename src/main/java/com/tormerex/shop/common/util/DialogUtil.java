/*
 * Builds the dialogs of the app-update flow. Both prompts share updateDialog and differ only in
 * the negative button's text and in whether back or an outside tap can dismiss them. The listener
 * receives selectedItemConfirm or selectedItemCancel after the dialog has closed. updateApk shows
 * a horizontal 0–100 progress dialog and hands it to the caller's downloader, which then owns
 * updating and dismissing it.
 */
package com.tormerex.shop.common.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.tormerex.shop.common.util.itfe.OnNoParamSelectedItemListener;

/**
 * 版本更新相关对话框
 */
public class DialogUtil {

    /**
     * 开始下载，参数为显示下载进度的对话框
     */
    public interface OnUpdateApkListener {
        void startDownLoad(ProgressDialog progressDialog);
    }

    /**
     * 强制更新：不可取消，点击退出时回调 selectedItemCancel
     */
    public static void apkUpdateDialog(String name, String content, Context context, OnNoParamSelectedItemListener listener) {
        // With cancelable false, back and outside taps do nothing, so the two buttons are the only
        // way out.
        updateDialog(name, content, context, listener, "退出应用", false);
    }

    /**
     * 可选更新
     */
    public static void apkUpdateTipDialog(String name, String content, Context context, OnNoParamSelectedItemListener listener) {
        updateDialog(name, content, context, listener, "以后再说", true);
    }

    private static void updateDialog(String name, String content, Context context, OnNoParamSelectedItemListener listener,
                                     String cancel, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + name)
                .setMessage(content)
                .setPositiveButton("立即更新", (dialog, which) -> {
                    // The dialog closes before the listener runs, so the callback never sees it
                    // still on screen.
                    dialog.dismiss();
                    listener.selectedItemConfirm();
                })
                .setNegativeButton(cancel, (dialog, which) -> {
                    dialog.dismiss();
                    listener.selectedItemCancel();
                })
                .setCancelable(cancelable)
                .create()
                .show();
    }

    /**
     * 显示下载进度对话框并开始下载；下载完成后由 VersionUpdateConfig 关闭对话框并打开安装界面
     */
    public static void updateApk(Context context, OnUpdateApkListener listener) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载...");
        // A max of 100 means the downloader reports progress as a percentage through setProgress.
        progressDialog.setMax(100);
        // The dialog is not cancelable, so it stays until the listener's code dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The dialog is already showing when the listener starts, and nothing in this class
        // dismisses it.
        listener.startDownLoad(progressDialog);
    }
}
