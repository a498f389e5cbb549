/*
 * Shows modal AlertDialogs that report the pressed button through OnButtonClickListener: tipDialog
 * offers confirm and cancel, and singleDialog offers only confirm.
 */
package com.tormerex.shop.ui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class TipDialog {
    public interface OnButtonClickListener {
        void clickConfirm();

        void clickCancel();
    }

    public static void tipDialog(String title, String msg, Context context, OnButtonClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确认", (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.clickConfirm();
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.clickCancel();
                    }
                });
        // Not cancelable, so a back press or an outside touch leaves it open and it closes only
        // through its buttons.
        builder.setCancelable(false).create().show();
    }

    public static void singleDialog(String title, String msg, Context context, OnButtonClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确认", (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.clickConfirm();
                    }
                });
        builder.setCancelable(false).create().show();
    }
}
