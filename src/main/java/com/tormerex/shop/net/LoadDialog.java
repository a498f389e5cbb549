/*
 * Wraps a progress dialog so callers can show it with a message and dismiss it. Both calls are
 * no-ops when the dialog is already in the requested state.
 */
package com.tormerex.shop.net;

import android.content.Context;

import com.tormerex.shop.net.progress.HHProgressAlertDialog;

import java.lang.ref.WeakReference;

public class LoadDialog {

    private HHProgressAlertDialog progressAlertDialog;
    private WeakReference<Context> contextWeakReference;


    public LoadDialog(Context context, boolean isCancel) {
        contextWeakReference = new WeakReference<>(context);
        init(isCancel);
    }

    private void init(boolean cancel) {
        // The dialog is created at once, so the weak reference matters only at construction.
        progressAlertDialog = new HHProgressAlertDialog(contextWeakReference.get());
        progressAlertDialog.setCancelable(cancel);
    }

    public void showProgress(String msg) {
        // The text is set only when the dialog is newly shown; a second call while it is visible
        // keeps the old message.
        if (progressAlertDialog != null && !progressAlertDialog.isShowing()) {
            progressAlertDialog.show();
            progressAlertDialog.setLoadingText(msg);
        }
    }

    public void dismissProgress() {
        if (progressAlertDialog != null && progressAlertDialog.isShowing()) {
            progressAlertDialog.dismiss();
        }
    }
}
