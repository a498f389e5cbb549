/*
 * Builds a non-cancelable recharge dialog where the user picks WeChat or Alipay and enters an
 * amount, an auth code and a password. On a valid OK it hands the choice, password and amount to
 * OnRechargeListener and closes. The payment choice lives in the static sWhich, which the two
 * option listeners set and the OK listener reads. Invalid input only shows a toast and leaves the
 * dialog open.
 */
package com.tormerex.shop.ui.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tormerex.shop.R;
import com.tormerex.shop.common.util.RegularUtils;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.weight.AuthCodeView;

public class RechargeDialog {
    // 0 = WeChat, 1 = Alipay
    public static int sWhich = 0;

    public interface OnRechargeListener {
        void recharge(int which, String pwd, String money);
    }

    public static void recharge(Activity context, OnRechargeListener listener) {
        // Each dialog starts on WeChat, the choice its layout shows checked.
        sWhich = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewDialog = LayoutInflater.from(context).inflate(R.layout.dialog_recharge, null);
        EditText rechargeMoney = ButterKnife.findById(viewDialog, R.id.recharge_money);
        EditText rechargeCode = ButterKnife.findById(viewDialog, R.id.recharge_code);
        EditText rechargePwd = ButterKnife.findById(viewDialog, R.id.recharge_pwd);
        AuthCodeView rechargeCodeView = ButterKnife.findById(viewDialog, R.id.recharge_code_view);
        TextView rechargeWeChat = ButterKnife.findById(viewDialog, R.id.recharge_wechat);
        TextView rechargeAlipay = ButterKnife.findById(viewDialog, R.id.recharge_alipay);
        Button rechargeCancel = ButterKnife.findById(viewDialog, R.id.recharge_cancel);
        Button rechargeOK = ButterKnife.findById(viewDialog, R.id.recharge_ok);
        // With setCancelable(false), a back press or an outside touch does not close the dialog;
        // only Cancel or a valid OK dismisses it.
        builder.setView(viewDialog)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        rechargeWeChat.setOnClickListener(v -> {
            sWhich = 0;
            // Both rows are redrawn on each click so that exactly one shows the check drawable,
            // keeping the display in line with sWhich.
            rechargeWeChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wechat_pay, 0, R.drawable.pay_check, 0);
            rechargeAlipay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ali_pay, 0, R.drawable.pay_uncheck, 0);
        });
        rechargeAlipay.setOnClickListener(v -> {
            sWhich = 1;
            rechargeWeChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wechat_pay, 0, R.drawable.pay_uncheck, 0);
            rechargeAlipay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ali_pay, 0, R.drawable.pay_check, 0);
        });
        rechargeCancel.setOnClickListener(v -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
        rechargeOK.setOnClickListener(v -> {
            String mateMoney = rechargeMoney.getText().toString().trim();
            String mateCode = rechargeCode.getText().toString().trim();
            String matePwd = rechargePwd.getText().toString().trim();
            // Checks run in the order amount, auth code, password, and the first failure returns
            // with its own toast. The amount must pass RegularUtils.money and contain no ".", so
            // "100" goes on while "12.5" is rejected here.
            if (RegularUtils.money(mateMoney) && !mateMoney.contains(".")) {
                if (!rechargeCodeView.mate(mateCode)) {
                    ToastUtil.showDefaultToast(context, "输入的验证码不正确");
                    return;
                }
                // The trimmed password must have at least six characters, so "12345" is rejected.
                if (TextUtils.isEmpty(matePwd) || matePwd.length() < 6) {
                    ToastUtil.showDefaultToast(context, "输入的密码不正确");
                    return;
                }
                // With a null listener, a valid OK still closes the dialog without reporting
                // anything.
                if (listener != null) {
                    listener.recharge(sWhich, matePwd, mateMoney);
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } else {
                ToastUtil.showDefaultToast(context, "请输入正整数金额");
            }
        });
    }
}
