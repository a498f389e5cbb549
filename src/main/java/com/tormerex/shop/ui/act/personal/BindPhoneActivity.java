/*
 * Binds a mobile number to the account in two requests. sendCode checks the number and posts it to
 * "sendsms". On success it starts a countdown that locks the send button, shows the server message
 * in a Snackbar and keeps the "icon" value from the response. bindPhone checks the number and the
 * typed code, then posts them with that saved icon to "bindphone". On success it posts an
 * UpdateUserMessage on EventBus, then toasts the server message and finishes after half a second.
 * Both requests fill the shared MyParam map right before reading it back for the call.
 */
package com.tormerex.shop.ui.act.personal;

import android.os.Bundle;
import android.os.Handler;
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
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.SnackbarUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.weight.ClearEditText;
import com.tormerex.shop.model.entity.SendCodeEntity;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;

import org.greenrobot.eventbus.EventBus;

public class BindPhoneActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.merge_update_phone_input)
    ClearEditText mergeUpdatePhoneInput;
    @BindView(R.id.merge_update_input_code)
    ClearEditText mergeUpdateInputCode;
    @BindView(R.id.merge_update_btn)
    Button mergeUpdateBtn;

    private CountDownUtil countDownUtil;
    /**
     * Set only by a successful sendCode response, so it is still null if bindPhone puts it into
     * the request map before that.
     */
    private String icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_bind_phone);
    }

    @Override
    protected void initTitle() {
        initToolbar(toolbar, toolbarTitle, getString(R.string.binder_phone));
    }

    @Override
    protected void initView() {
        // Built with 60 and 1. onStart locks the button, onTick writes the remaining seconds as
        // text (so 45 shows as "45秒"), and onFinish restores the resend label and unlocks the
        // button.
        countDownUtil = new CountDownUtil(60, 1) {
            @Override
            public void onTick(int secondsUntilFinished) {
                //发送计时命令并显示剩余时间
                mergeUpdateBtn.setText(String.valueOf(secondsUntilFinished).concat("秒"));
            }

            @Override
            public void onFinish() {
                //计时完成后的操作
                mergeUpdateBtn.setText(getString(R.string.resend));
                // onStart clears clickable, so this is the only place the send button is enabled
                // again.
                mergeUpdateBtn.setClickable(true);
                countDownUtil.cancel();
            }

            @Override
            public void onStart() {
                //开始计时命令
                mergeUpdateBtn.setClickable(false);
            }
        };
    }

    @Override
    protected void initData() {

    }


    @OnClick({R.id.merge_update_btn, R.id.save_button})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.merge_update_btn:
                sendCode();
                break;
            case R.id.save_button:
                bindPhone();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from updating the button after the activity is gone.
        countDownUtil.cancel();
        super.onDestroy();
    }

    private void bindPhone() {
        String phoneStr = mergeUpdatePhoneInput.getText().toString().trim();
        String codeStr = mergeUpdateInputCode.getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(phoneStr) || TextUtils.isEmpty(codeStr)) {
            ToastUtil.showDefaultToast(this, "手机号码与验证码不可为空");
            return;
        }
        // The format check by RegularUtils runs before any request is made.
        if (!RegularUtils.isMobileNo(phoneStr)) {
            ToastUtil.showDefaultToast(this, "输入的手机号码有误");
            return;
        }
        // The map is shared static state. It must be filled here and read back by getArrayMap in
        // the same call, before another request refills it.
        MyParam.setArrayMap(true, "icon", icon, "tel", phoneStr, "yzm", codeStr);
        HttpResultFunc<SendCodeEntity> doHttpFunc = new HttpResultFunc<>(
                new ProSubscriber<SendCodeEntity>(this) {
                    @Override
                    public void _onError(){
                    }

                    @Override
                    public void onNext(SendCodeEntity entity) {
                        // The message is read when the response arrives, before the 500 ms delay,
                        // and is then shown as the toast.
                        String message = String.valueOf(SPUtil.get(BindPhoneActivity.this, "network_message", ""));
                        // The user-update event is posted at once, while the toast and finish wait
                        // 500 ms on a new Handler.
                        EventBus.getDefault().post(new UpdateUserMessage(111));
                        new Handler().postDelayed(() -> {
                            ToastUtil.showDefaultToast(BindPhoneActivity.this, message);
                            finish();
                        }, 500);
                    }
                }
                , "bindphone", MyParam.getArrayMap());
        RetrofitUtils.getInstance().doHttp(doHttpFunc);
    }

    private void sendCode() {
        String phoneStr = mergeUpdatePhoneInput.getText().toString().trim();

        if (TextUtils.isEmpty(phoneStr)) {
            ToastUtil.showDefaultToast(this, "手机号码不可为空");
            return;
        }
        if (!RegularUtils.isMobileNo(phoneStr)) {
            ToastUtil.showDefaultToast(this, "输入的手机号码有误");
            return;
        }
        // The text "bindphone" goes here as the "sms_icon" value, and it later names the bind
        // request itself.
        MyParam.setArrayMap(true, "mobile", phoneStr, "sms_icon", "bindphone");
        HttpResultFunc<SendCodeEntity> doHttpFunc = new HttpResultFunc<>(
                new ProSubscriber<SendCodeEntity>(this) {
                    @Override
                   public void _onError(){
                    }

                    @Override
                    public void onNext(SendCodeEntity entity) {
                        // The countdown only starts after the server accepts the request, so a
                        // failed send leaves the button usable.
                        countDownUtil.start();
                        SnackbarUtil.with(mergeUpdateBtn).setMessage(String.valueOf(SPUtil.get(BindPhoneActivity.this, "network_message", "")))
                                .setBgColor(getResources().getColor(R.color.colorAccent)).show();
                        // Kept for bindPhone, which sends it back under "icon" along with the
                        // number and the code.
                        icon = entity.getIcon();
                    }
                }
                , "sendsms", MyParam.getArrayMap());
        RetrofitUtils.getInstance().doHttp(doHttpFunc);
    }
}
