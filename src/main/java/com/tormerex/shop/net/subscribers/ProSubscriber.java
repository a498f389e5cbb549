/*
 * Rx subscriber that shows a progress dialog when the stream starts and hides it when the stream
 * completes or fails. On error it logs the full stack trace, picks a toast based on the cause, and
 * then calls the subclass's _onError. Cancelling the dialog reaches onCancelProgress, which
 * unsubscribes. The context is held weakly, and the dialog is built from whatever the reference
 * yields at construction.
 */
package com.tormerex.shop.net.subscribers;

import android.content.Context;
import android.text.TextUtils;

import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.NetworkUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.net.progress.HHProgressAlertDialog;
import com.tormerex.shop.net.progress.ProgressCancelListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import rx.Subscriber;

/**
 * @description : 处理 dialog逻辑
 */
public abstract class ProSubscriber<T> extends Subscriber<T> implements ProgressCancelListener {

    private WeakReference<Context> contextWeakReference;
    private HHProgressAlertDialog progressAlertDialog;
    private boolean isShowProgress = true;

    public ProSubscriber(Context context){
        contextWeakReference = new WeakReference<Context>(context);
        // This constructor keeps the default of showing progress and makes the dialog
        // non-cancelable.
        init(false);
    }

    public ProSubscriber(Context context, boolean isShowProgress, boolean cancel){
        this.isShowProgress = isShowProgress;
        contextWeakReference = new WeakReference<Context>(context);
        init(cancel);
    }

    private void init(boolean cancel){
        Context context = contextWeakReference.get();
        progressAlertDialog = new HHProgressAlertDialog(context);
        progressAlertDialog.setCancelable(cancel);

    }

    private void showProgress(){
        // The isShowing check keeps repeated starts from showing the dialog twice. When
        // isShowProgress is false, neither show nor dismiss ever acts.
        if (isShowProgress && progressAlertDialog != null && !progressAlertDialog.isShowing()){
            progressAlertDialog.show();
        }

    }
    private void dismissProgress(){
        if (isShowProgress && progressAlertDialog != null && progressAlertDialog.isShowing()){
            progressAlertDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        showProgress();
    }

    @Override
    public void onCompleted() {
        dismissProgress();
    }

    @Override
    public void onError(final Throwable e) {
        // 写入Log
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        LogUtil.e(sw.toString());

        /**
         * 根据错误的类型来显示错误信息
         */
        if(!NetworkUtil.checkNetworkState(contextWeakReference.get())) {
            ToastUtil.showDefaultToast(MyApp.context, "请检查您的网络状态");
        }
        else if(e instanceof SocketTimeoutException || e instanceof ConnectException){
            ToastUtil.showDefaultToast(MyApp.context, "请检查您的网络状态");
        }
        else {
            // Other errors, such as a ResultErrorException from a failed response, have their
            // message stored under network_message and shown as a toast. The exception is the
            // already-signed-in message: it is not shown, and sign_message is set to sign instead.
            SPUtil.put(contextWeakReference.get(), "network_message", e.getMessage());
            if(!TextUtils.equals("今天已经签到过", e.getMessage())) {
                ToastUtil.showDefaultToast(MyApp.context, e.getMessage());
            }
            if(TextUtils.equals("今天已经签到过", e.getMessage())){
                SPUtil.put(MyApp.context, "sign_message", "sign");
            }
        }

        dismissProgress();
        _onError();
    }

    public abstract void _onError();

    @Override
    public void onCancelProgress() {
        // Unsubscribing stops further delivery to this subscriber. The check skips the call when
        // the subscriber is already unsubscribed.
        if (!this.isUnsubscribed()){
            this.unsubscribe();
        }
    }
}
