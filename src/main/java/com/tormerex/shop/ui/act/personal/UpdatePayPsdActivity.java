/*
 * Change-payment-password screen: it collects a new payment password twice, plus a phone number
 * and a verification code, and runs a 60-step countdown on the code button. The code button starts
 * the countdown only after the phone number passes local checks. Save runs local validation in a
 * fixed order and toasts the first problem found. The countdown is built in initView and cancelled
 * in onDestroy, so no tick touches the button after the screen is gone.
 */
package com.tormerex.shop.ui.act.personal;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.CountDownUtil;
import com.tormerex.shop.common.util.RegularUtils;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.weight.ClearEditText;

/**
 * 功能描述： 更改支付密码
 */
public class UpdatePayPsdActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.update_pay_new_psd)
    ClearEditText updatePayNewPsd;
    @BindView(R.id.update_pay_new_psd_again)
    ClearEditText updatePayNewPsdAgain;
    @BindView(R.id.update_pay_psd_tip)
    TextView updatePayPsdTip;
    @BindView(R.id.merge_update_phone_input)
    ClearEditText mergeUpdatePhoneInput;
    @BindView(R.id.merge_update_input_code)
    ClearEditText mergeUpdateInputCode;
    @BindView(R.id.merge_update_btn)
    Button mergeUpdateBtn;
    /**
     * Created in initView and shared by sendCode, its own callbacks and onDestroy.
     */
    private CountDownUtil countDownUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_update_pay_psd);
    }

    @Override
    protected void initTitle() {
        initToolbar(toolbar, toolbarTitle, getString(R.string.update_pay_password));
    }

    @Override
    protected void initView() {
        countDownUtil = new CountDownUtil(60, 1) {
            @Override
            public void onTick(int secondsUntilFinished) {
                // Shows the remaining count followed by the seconds suffix; for example, 42
                // appears as "42秒".
                mergeUpdateBtn.setText(String.valueOf(secondsUntilFinished).concat("秒"));
            }

            @Override
            public void onFinish() {
                // Relabels the button for resending and makes it tappable again after the count
                // ends.
                mergeUpdateBtn.setText(getString(R.string.resend));
                mergeUpdateBtn.setClickable(true);
                countDownUtil.cancel();
            }

            @Override
            public void onStart() {
                // Disables clicks so a second tap can't restart the countdown while it runs.
                mergeUpdateBtn.setClickable(false);
            }
        };
    }

    @Override
    protected void initData() {

    }

    @OnClick({R.id.save_button, R.id.merge_update_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.save_button:
                updatePaymentPsd();
                break;
            case R.id.merge_update_btn:
                sendCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown before the activity's views go away.
        countDownUtil.cancel();
        super.onDestroy();
    }

    private void updatePaymentPsd() {
        // All four inputs are trimmed before checking, so whitespace alone counts as empty.
        String psdInputStr = updatePayNewPsd.getText().toString().trim();
        String psdAgainStr = updatePayNewPsdAgain.getText().toString().trim();
        String phoneStr = mergeUpdatePhoneInput.getText().toString().trim();
        String codeStr = mergeUpdateInputCode.getText().toString().trim();

        // Checks run in order: empty password fields, empty phone or code, mismatch, then phone
        // format. Only the first failing check is toasted; for example, an empty code with
        // mismatched passwords reports the empty fields first.
        if (TextUtils.isEmpty(psdAgainStr) || TextUtils.isEmpty(psdInputStr)) {

            ToastUtil.showDefaultToast(this, "支付密码不能为空");

        } else if (TextUtils.isEmpty(phoneStr) || TextUtils.isEmpty(codeStr)) {

            ToastUtil.showDefaultToast(this, "手机号码与验证码不可为空");

        } else if (!TextUtils.equals(psdAgainStr, psdInputStr)) {

            ToastUtil.showDefaultToast(this, "两次输入的密码不一致");

        } else if (!RegularUtils.isMobileNo(phoneStr)) {

            ToastUtil.showDefaultToast(this, "输入的手机号码有误");

        }
    }

    private void sendCode() {
        // Only the phone number is validated here. An empty or malformed number toasts and leaves
        // the button usable, while a valid one starts the countdown.
        String phoneStr = mergeUpdatePhoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneStr)) {
            ToastUtil.showDefaultToast(this, "手机号码不可为空");
        } else if (!RegularUtils.isMobileNo(phoneStr)) {
            ToastUtil.showDefaultToast(this, "输入的手机号码有误");
        } else {
            countDownUtil.start();
        }
    }
}
