/*
 * Resets the pay password in two steps: sendCode asks the server to send a code to the user's
 * stored phone, and checkCode checks the typed code before opening PaymentPsdActivity. A
 * successful send starts a countdown that locks the send button, and it keeps the returned icon,
 * which checkCode requires and passes on with the code. The screen finishes itself when an
 * UpdatePayPsdMessage is posted.
 */
package com.tormerex.shop.ui.act.personal;

import android.content.Intent;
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
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.SnackbarUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.weight.ClearEditText;
import com.tormerex.shop.model.entity.SendCodeEntity;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.msg.UpdatePayPsdMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.ui.act.PaymentPsdActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 重置支付密码：输入验证码
 */
public class PsyPsdCodeActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.merge_update_input_code)
    ClearEditText mergeUpdateInputCode;
    @BindView(R.id.merge_update_btn)
    Button mergeUpdateBtn;
    @BindView(R.id.save_button)
    Button saveButton;

    /**
     * timer is created in initData and cancelled in onDestroy; icon is set only by a successful
     * send, and code holds the last value that was checked.
     */
    private CountDownUtil timer;
    private String icon;
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_psy_psd_code);
    }

    @Override
    protected void initTitle() {
        initToolbar(toolbar, toolbarTitle, getResources().getString(R.string.update_pay_password));
    }

    @Override
    protected void initView() {
        saveButton.setText("下一步");
    }

    @Override
    protected void initData() {
        // Counts down from 60; the send button is unclickable from onStart until onFinish, which
        // shows the resend text again.
        timer = new CountDownUtil(60, 1) {
            @Override
            public void onTick(int secondsUntilFinished) {
                // Shows the remaining seconds followed by 秒, for example "42秒".
                mergeUpdateBtn.setText(String.valueOf(secondsUntilFinished).concat("秒"));
            }

            @Override
            public void onFinish() {
                mergeUpdateBtn.setText(getString(R.string.resend));
                mergeUpdateBtn.setClickable(true);
                timer.cancel();
            }

            @Override
            public void onStart() {
                mergeUpdateBtn.setClickable(false);
            }
        };
    }

    @OnClick({R.id.merge_update_btn, R.id.save_button})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.merge_update_btn:
                sendCode();
                break;
            case R.id.save_button:
                checkCode();
                break;
        }
    }

    private void checkCode() {
        // Verification needs an earlier successful sendCode, shown by a non-empty icon, and a
        // non-empty code.
        code=mergeUpdateInputCode.getText().toString().trim();
        if (TextUtils.isEmpty(icon)){
            ToastUtil.showDefaultToast(this,"请先发送验证码");
            return;
        }
        if (TextUtils.isEmpty(code)){
            ToastUtil.showDefaultToast(this,"验证码不可为空");
            return;
        }
        // The code and the stored phone go through the shared parameter map, which the checkyzm
        // request reads right after.
        MyParam.setArrayMap(true, "yzm", code, "tel", String.valueOf(UserEntity.getValue("tel")));

        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<SendCodeEntity>(this) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(SendCodeEntity entity) {
                // The verified code and the icon from sendCode are passed on for the next step.
                Intent intent = new Intent(getApplicationContext(), PaymentPsdActivity.class);
                intent.putExtra("icon", icon);
                intent.putExtra("yzm", code);
                startActivity(intent);
            }
        }, "checkyzm", MyParam.getArrayMap()));
    }

    private void sendCode() {
        // The phone comes from UserEntity, and the personal screen opens this one only when it is
        // not empty; setpaypwd is sent as the sms_icon value.
        MyParam.setArrayMap(true, "mobile", String.valueOf(UserEntity.getValue("tel")), "sms_icon", "setpaypwd");
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<SendCodeEntity>(this) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(SendCodeEntity entity) {
                // On success the countdown starts, the server message is shown and the returned
                // icon is stored; a failed send leaves icon unchanged.
                timer.start();
                SnackbarUtil.with(saveButton)
                        .setMessage(String.valueOf(SPUtil.get(PsyPsdCodeActivity.this, "network_message", "")))
                        .setBgColor(getResources().getColor(R.color.colorAccent)).show();
                icon = entity.getIcon();
            }
        }, "sendsms", MyParam.getArrayMap()));
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown started by a successful send.
        timer.cancel();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeActivity(UpdatePayPsdMessage message){
        // Finishes this screen when a pay password update is posted.
        finish();
    }
}
