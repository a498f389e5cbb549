/*
 * Change-login-password screen: the save button reads the old password and the new one typed
 * twice, and checks them locally in a fixed order. Only when every check passes are they sent to
 * the updloginpwd endpoint. A success response shows a one-button dialog, and confirming it closes
 * the screen.
 */
package com.tormerex.shop.ui.act.personal;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.weight.ClearEditText;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.ui.dialog.TipDialog;

/**
 * 功能描述： 修改登录密码
 */
public class UpdateLoginPsdActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.update_login_old_psd)
    ClearEditText updateLoginOldPsd;
    @BindView(R.id.update_login_psd_input)
    ClearEditText updateLoginPsdInput;
    @BindView(R.id.update_login_psd_again)
    ClearEditText updateLoginPsdAgain;
    @BindView(R.id.update_login_psd_tip)
    TextView updateLoginPsdTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_update_login_psd);
    }

    @Override
    protected void initTitle() {
        initToolbar(toolbar, toolbarTitle, getString(R.string.update_login_password));
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @OnClick(R.id.save_button)
    public void onViewClicked() {
        //保存
        updateLoginPsd();
    }

    private void updateLoginPsd() {
        // Inputs are trimmed, so leading or trailing spaces are neither checked nor sent.
        String psdOldStr = updateLoginOldPsd.getText().toString().trim();
        String psdInputStr = updateLoginPsdInput.getText().toString().trim();
        String psdAgainStr = updateLoginPsdAgain.getText().toString().trim();
        // Checks run in order and only the first failure is toasted: empty old password, empty new
        // or repeat, mismatch, then new equal to old. For example, old "abc", new "abc" and repeat
        // "abc" pass the first three checks and stop at the fourth.
        if (TextUtils.isEmpty(psdOldStr)) {
            ToastUtil.showDefaultToast(this, "旧密码不可为空");
        } else if (TextUtils.isEmpty(psdAgainStr) || TextUtils.isEmpty(psdInputStr)) {
            ToastUtil.showDefaultToast(this, "密码不能为空");
        } else if (!TextUtils.equals(psdAgainStr, psdInputStr)) {
            ToastUtil.showDefaultToast(this, "两次输入的密码不一致");
        } else if (TextUtils.equals(psdOldStr, psdInputStr)) {
            ToastUtil.showDefaultToast(this, "新密码没发生任何变化");
        } else {
            // Both new entries are sent, as pwd1 and pwd2, even though they are already known to
            // match.
            MyParam.setArrayMap(true, "oldpwd", psdOldStr, "pwd1", psdInputStr, "pwd2", psdAgainStr);
            RetrofitUtils.getInstance().doHttp(
                    new HttpResultFunc<>(
                            new ProSubscriber<String>(this) {
                                @Override
                                public void _onError() {

                                }

                                @Override
                                public void onNext(String s) {
                                    // The screen closes only after the user confirms the success
                                    // dialog.
                                    TipDialog.singleDialog("提示", "修改成功", UpdateLoginPsdActivity.this, new TipDialog.OnButtonClickListener() {
                                        @Override
                                        public void clickConfirm() {
                                            finish();
                                        }

                                        @Override
                                        public void clickCancel() {

                                        }
                                    });
                                }
                            },
                            "updloginpwd",
                            MyParam.getArrayMap()));
        }
    }
}
