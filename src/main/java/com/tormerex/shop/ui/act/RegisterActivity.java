/*
 * Runs both account registration and password recovery on one screen, chosen by the boolean "key"
 * intent extra: false means register, true means recover. The user first requests an SMS code
 * through sendCode(), and its response supplies the icon value. checkParam() then validates the
 * form, writes the request fields into the shared MyParam map and calls register() or findPwd(),
 * which read that map back for their requests. A successful registration or third-party login
 * stores token and uid, notifies other screens through EventBus, and after a 2000 ms loading delay
 * posts CloseLoginMessage, which closeEvent() also answers by finishing this screen.
 */
package com.tormerex.shop.ui.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.CountDownUtil;
import com.tormerex.shop.common.util.RegularUtils;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.SnackbarUtil;
import com.tormerex.shop.common.util.SpannableStringUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.weight.ClearEditText;
import com.tormerex.shop.model.entity.LoginRegisterEntity;
import com.tormerex.shop.model.entity.SendCodeEntity;
import com.tormerex.shop.model.msg.CloseLoginMessage;
import com.tormerex.shop.model.msg.CookieMessage;
import com.tormerex.shop.model.msg.RegisterMessage;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.LoadDialog;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 注册界面
 */

public class RegisterActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    TextView mToolbarTitle;
    @BindView(R.id.register_accept_text)
    TextView registerAcceptText;
    @BindView(R.id.input_phone_number)
    ClearEditText inputPhoneNumber;
    @BindView(R.id.login_input_password)
    ClearEditText loginInputPassword;
    @BindView(R.id.login_input_password_again)
    ClearEditText loginInputPasswordAgain;
    @BindView(R.id.register_accept_check)
    CheckBox registerAcceptCheck;
    @BindView(R.id.commit_button)
    Button commitButton;
    @BindView(R.id.register_flag)
    LinearLayout registerFlag;
    @BindView(R.id.register_input_code)
    ClearEditText registerInputCode;
    @BindView(R.id.timer_button)
    Button timerButton;

    /**
     * Resend countdown, built in initView() and cancelled both in onDestroy() and in its own
     * onFinish().
     */
    private CountDownUtil timer;
    /**
     * Value returned by a successful sendsms response. checkParam() refuses to submit while it is
     * null or empty, so a code must be sent from this screen instance before registration or
     * recovery can be requested. It is sent back as the icon field.
     */
    private String icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void initTitle() {

    }

    /**
     * Sets up the screen for the mode given by the "key" extra, then creates the resend timer.
     */
    @Override
    protected void initView() {
//        尝试是否是找回密码
        boolean forgetFlag = getIntent().getBooleanExtra("key", false);
        // Register mode sets the title and button text to register and turns the agreement
        // sentence into a link. Recovery mode hides registerFlag and shows the recovery button
        // text instead.
        if (!forgetFlag) {
            initToolbar(mToolbar, mToolbarTitle, getResources().getString(R.string.register));
            commitButton.setText(R.string.register);
            String acceptStr = getString(R.string.register_and_accept);
            // Characters from index 6 to the end of the agreement string are made clickable and
            // blue. Tapping them opens WebActivity with the agreement page address in the "url"
            // extra. This relies on the string being longer than 6 characters.
            registerAcceptText.setText(SpannableStringUtil.getInstance().setString(acceptStr).setSpannableStringCallBack(() -> {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", "http://www.shop.example/weixin/info?id=e6e6afff0d4d410e97b24608a8b60a06&it=1&title=用户服务协议");
                startActivity(intent);
            }).setClickable(registerAcceptText, false, 6, acceptStr.length())//可点击
                    .setForegroundColor(Color.BLUE, 6, acceptStr.length()).getSpannableBuilder());
        } else {
            initToolbar(mToolbar, mToolbarTitle, getResources().getString(R.string.find_back));
            registerFlag.setVisibility(View.GONE);
            commitButton.setText(R.string.find_back_btn);
        }
//        计时器初始化
        timer = new CountDownUtil(60, 1) {
            @Override
            public void onTick(int secondsUntilFinished) {
                timerButton.setText(String.valueOf(secondsUntilFinished).concat("秒"));
            }

            @Override
            public void onFinish() {
                timerButton.setText(getString(R.string.resend));
                timerButton.setClickable(true);
                timer.cancel();
            }

            @Override
            public void onStart() {
//                开始计时
                timerButton.setClickable(false);
            }
        };
    }

    @Override
    protected void initData() {

    }

    /**
     * Dispatches the bound clicks: the agreement checkbox swaps its background drawable to match
     * its checked state, the commit button runs validation, and the timer button requests a code.
     */
    @OnClick({R.id.register_accept_check, R.id.commit_button, R.id.timer_button, R.id.register_accept_text})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.register_accept_check:
                if (registerAcceptCheck.isChecked()) {
                    registerAcceptCheck.setBackgroundResource(R.drawable.checked);
                } else {
                    registerAcceptCheck.setBackgroundResource(R.drawable.un_checked);
                }
                break;
            case R.id.commit_button:
                checkParam();
                break;
            case R.id.timer_button:
                sendCode();
                break;
            case R.id.register_accept_text:
//                服务协议

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown before the base teardown. The spannable helper is closed only in
        // register mode, the only mode that set it up in initView().
        timer.cancel();
        super.onDestroy();
        if (!getIntent().getBooleanExtra("key", false)) {
            SpannableStringUtil.getInstance().closeSpannableString();
        }
    }

    //    判断相关输入信息
    private void checkParam() {
        // Checks run in a fixed order, and each failure shows one toast and stops: agreement
        // accepted (register mode only), phone and code non-empty, phone format, both passwords
        // non-empty, passwords equal, code already sent. For example, a valid phone with an empty
        // code gives the phone-and-code message.
        String phoneStr = inputPhoneNumber.getText().toString().trim();
        String codeStr = registerInputCode.getText().toString().trim();
        String psdStr = loginInputPassword.getText().toString().trim();
        String psdAgainStr = loginInputPasswordAgain.getText().toString().trim();
        // In recovery mode an unchecked agreement box is ignored and validation continues.
        if (!registerAcceptCheck.isChecked()) {
            if (!getIntent().getBooleanExtra("key", false)) {
                ToastUtil.showDefaultToast(this, "还未接受用户协议");
                return;
            }
        }
//        手机号码与验证码均已输入
        if (!TextUtils.isEmpty(phoneStr) && !TextUtils.isEmpty(codeStr)) {
//            验证输入手机号码是否有误
            if (!RegularUtils.isMobileNo(phoneStr)) {
                ToastUtil.showDefaultToast(this, "输入的手机号码有误");
                return;
            }

            if (!TextUtils.isEmpty(psdStr) && !TextUtils.isEmpty(psdAgainStr)) {
                if (!TextUtils.equals(psdAgainStr, psdStr)) {
                    ToastUtil.showDefaultToast(this, "输入的登录密码不一致");
                    return;
                }

                if (TextUtils.isEmpty(icon)) {
                    ToastUtil.showDefaultToast(this, "请先发送验证码");
                    return;
                }
                // Must run before register() or findPwd(), which read MyParam.getArrayMap() right
                // away. Both password fields are sent, together with the icon from sendCode().
                MyParam.setArrayMap(true,
                        "tel", phoneStr,
                        "yzm", codeStr,
                        "password1", psdStr,
                        "password2", psdAgainStr,
                        "icon", icon);
                if (!getIntent().getBooleanExtra("key", false)) {
                    register();
                } else {
                    findPwd();
                }

            } else {
                ToastUtil.showDefaultToast(this, "手机号码与密码不可为空");
            }

        } else {
            ToastUtil.showDefaultToast(this, "手机号码与验证码不可为空");
        }
    }

    //    找回密码
    private void findPwd() {
        // The error callback is empty. On success it toasts the stored network_message preference
        // and finishes back to the previous screen.
        ProSubscriber<String> subscriber = new ProSubscriber<String>(this) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(String s) {
                ToastUtil.showDefaultToast(RegisterActivity.this, String.valueOf(SPUtil.get(RegisterActivity.this, "network_message", "")));
//                返回登录
                finish();
            }
        };
        // Sends the MyParam map under "findpwd" through HttpResultFunc, which hands the result to
        // the subscriber above.
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(subscriber, "findpwd", MyParam.getArrayMap()));
    }

    //    注册数据
    private void register() {
        ProSubscriber<LoginRegisterEntity> subscriber = new ProSubscriber<LoginRegisterEntity>(this) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(LoginRegisterEntity entity) {
                // Token and uid are stored before the update messages are posted, so the values
                // are already saved when those messages go out.
                SPUtil.put(RegisterActivity.this, "token", entity.getToken());
                SPUtil.put(RegisterActivity.this, "uid", entity.getUid());
                EventBus.getDefault().post(new UpdateUserMessage(100));
                EventBus.getDefault().post(new CookieMessage());
                LoadDialog loadDialog = new LoadDialog(RegisterActivity.this, false);
                loadDialog.showProgress("载入中...");
                // After a fixed 2000 ms the loading dialog is closed, the server message is
                // toasted and CloseLoginMessage is posted; closeEvent() below finishes this
                // activity on that message.
                new Handler().postDelayed(() -> {
                    loadDialog.dismissProgress();
                    ToastUtil.showDefaultToast(RegisterActivity.this, String.valueOf(SPUtil.get(RegisterActivity.this, "network_message", "")));
                    EventBus.getDefault().post(new CloseLoginMessage());
                }, 2000);
            }
        };
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(subscriber, "reg", MyParam.getArrayMap()));
    }

    //    微信登陆获取信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void weChatLoginEvent(RegisterMessage message) {
        // Third-party login: copies open id, union id, nickname and head image from the event into
        // MyParam and calls "wxlogin". The dialog shown here is dismissed either by _onError or
        // 2000 ms after success. This subscriber is built with two extra false flags, unlike the
        // others here.
        MyParam.setArrayMap(true,
                "openid", message.getOpen_id(),
                "unionid", message.getUnion_id(),
                "nickname", message.getNickname(),
                "headimg", message.getHeadimg());
        LoadDialog loadDialog = new LoadDialog(RegisterActivity.this, false);
        loadDialog.showProgress("微信登录中...");
        ProSubscriber<LoginRegisterEntity> subscriber = new ProSubscriber<LoginRegisterEntity>(this, false, false) {

            @Override
            public void _onError() {
                loadDialog.dismissProgress();
            }

            @Override
            public void onNext(LoginRegisterEntity entity) {
                // Same storage and messages as register(), but without the toast.
                SPUtil.put(RegisterActivity.this, "uid", entity.getUid());
                SPUtil.put(RegisterActivity.this, "token", entity.getToken());
                EventBus.getDefault().post(new UpdateUserMessage(100));
                EventBus.getDefault().post(new CookieMessage());
                new Handler().postDelayed(() -> {
                    loadDialog.dismissProgress();
                    EventBus.getDefault().post(new CloseLoginMessage());
                }, 2000);
            }
        };
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(subscriber, "wxlogin", MyParam.getArrayMap()));

    }

    //    发送验证码
    private void sendCode() {
        // Validates the phone the same way checkParam() does: empty check first, then format.
        String phoneStr = inputPhoneNumber.getText().toString().trim();
        if (TextUtils.isEmpty(phoneStr)) {
            ToastUtil.showDefaultToast(this, "手机号码不可为空");
            return;
        }

        if (!RegularUtils.isMobileNo(phoneStr)) {
            ToastUtil.showDefaultToast(this, "输入的手机号码有误");
            return;
        }

        // sms_icon is "findpwd" when the key extra is true, otherwise "reg", matching the request
        // checkParam() will later send.
        MyParam.setArrayMap(true, "mobile", phoneStr, "sms_icon", getIntent().getBooleanExtra("key", false) ? "findpwd" : "reg");
        ProSubscriber<SendCodeEntity> subscriber = new ProSubscriber<SendCodeEntity>(this) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(SendCodeEntity entity) {
                // The countdown starts only after the server has answered. The returned icon is
                // then kept for checkParam(), and the stored network_message is shown in a
                // snackbar anchored on the commit button.
                timer.start();
                icon = entity.getIcon();
                SnackbarUtil.with(commitButton).setMessage(String.valueOf(SPUtil.get(RegisterActivity.this, "network_message", ""))).setBgColor(getResources().getColor(R.color.colorPrimary)).show();
            }
        };
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(subscriber, "sendsms", MyParam.getArrayMap()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeEvent(CloseLoginMessage message) {
        finish();
    }
}
