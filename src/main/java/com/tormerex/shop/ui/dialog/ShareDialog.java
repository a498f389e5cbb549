/*
 * Opens a full-width share sheet at the bottom of the screen with WeChat friend, WeChat circle, QQ
 * and cancel buttons. Each share button first checks through ApplyUtil that the matching app is
 * installed. It then calls the matching ShareListener method or shows a toast, and the dialog is
 * dismissed either way.
 */
package com.tormerex.shop.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tormerex.shop.R;
import com.tormerex.shop.common.util.ApplyUtil;
import com.tormerex.shop.common.util.ToastUtil;

public class ShareDialog {
    public interface ShareListener {
        void onWeChatTF();

        void onWeChatTC();

        void onQQTF();
    }

    public static void share(Activity context, ShareListener shareListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.theme_dialog_no_padding);
        View viewDialog = LayoutInflater.from(context).inflate(R.layout.layout_share, null);
        TextView shareWeChatFriend = viewDialog.findViewById(R.id.share_wechat_friend);
        TextView shareWeChatCircle = viewDialog.findViewById(R.id.share_wechat_circle);
        TextView shareQQ = viewDialog.findViewById(R.id.share_qq);
        Button shareCancel = viewDialog.findViewById(R.id.share_cancel);
        builder.setView(viewDialog);
        Dialog dialog = builder.create();
        dialog.show();
        // Size, animation and gravity are set on the window after show(), turning the dialog into
        // a bottom sheet that spans the screen width.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.windowAnimations = R.style.dialog_style_bottom;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        // The friend button calls onWeChatTF; the circle button below runs the same install check
        // but calls onWeChatTC.
        shareWeChatFriend.setOnClickListener(v -> {
            if (ApplyUtil.checkWeChat(context)) {
                shareListener.onWeChatTF();
            } else {
                ToastUtil.showDefaultToast(context, "没有安装微信");
            }
            // Dismissal happens whether or not the app was found, so a missing app ends the share
            // flow right after its toast.
            dialog.dismiss();
        });
        shareWeChatCircle.setOnClickListener(v -> {
            if (ApplyUtil.checkWeChat(context)) {
                shareListener.onWeChatTC();
            } else {
                ToastUtil.showDefaultToast(context, "没有安装微信");
            }
            dialog.dismiss();
        });
        // QQ is checked with ApplyUtil.checkQQ, and onQQTF is called only when that check passes.
        shareQQ.setOnClickListener(v -> {
            if (ApplyUtil.checkQQ(context)) {
                shareListener.onQQTF();
            } else {
                ToastUtil.showDefaultToast(context, "没有安装QQ");
            }
            dialog.dismiss();
        });
        shareCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }
}
