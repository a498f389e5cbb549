/*
 * Signs a user in, either with a phone number and password or through WeChat authorization, and
 * closes the screen once that succeeds. onViewClicked routes clicks. The phone path checks the
 * input locally, stages parameters in MyParam's shared map and sends a "login" request. The WeChat
 * path sends an auth request and later gets a LoginMessage through EventBus on the main thread,
 * then sends "wxlogin" the same way. On success both paths store uid and token with SPUtil, post
 * UpdateUserMessage(100) and CookieMessage, and finish after a two-second progress dialog.
 */
package com.tormerex.shop.ui.act;

import android.content.Intent;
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
import com.tormerex.shop.common.util.ApplyUtil;
import com.tormerex.shop.common.util.RegularUtils;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.SpannableStringUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.share.WeChatUtil;
import com.tormerex.shop.common.weight.ClearEditText;
import com.tormerex.shop.model.entity.LoginRegisterEntity;
import com.tormerex.shop.model.msg.CloseLoginMessage;
import com.tormerex.shop.model.msg.CookieMessage;
import com.tormerex.shop.model.msg.LoginMessage;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.LoadDialog;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    /**
     * ButterKnife binds these fields from activity_login, so each id must exist in that layout.
     */
    @BindView(R.id.input_phone_number)
    ClearEditText inputPhoneNumber;
    @BindView(R.id.login_input_password)
    ClearEditText loginInputPassword;
    @BindView(R.id.commit_button)
    Button commitButton;
    @BindView(R.id.login_forger_password)
    TextView loginForgerPassword;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    TextView mToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initTitle() {
        initToolbar(mToolbar, mToolbarTitle, getResources().getString(R.string.login_title));
    }

    @Override
    protected void initView() {
        // The underline span covers the whole string, from index 0 to its length.
        String underlineStr = getResources().getString(R.string.forger_password);
        commitButton.setText(R.string.login);
        loginForgerPassword.setText(SpannableStringUtil.getInstance().setString(underlineStr).setUnderline(0, underlineStr.length()).getSpannableBuilder());
    }

    @Override
    protected void initData() {
    }

    /**
     * Only two of these four ids are bound fields; the register and WeChat views are reached by id
     * alone.
     */
    @OnClick({R.id.commit_button, R.id.login_forger_password, R.id.login_immediately_register, R.id.wechat_login})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.commit_button:
                login();
                break;
            case R.id.login_forger_password:
                // Forgot-password and register both open RegisterActivity, but only this one adds
                // the boolean extra "key" set to true.
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                intent.putExtra("key", true);
                startActivity(intent);
                break;
            case R.id.login_immediately_register:
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                break;
            case R.id.wechat_login:
                // The auth request tagged "login_req" is sent only when ApplyUtil reports WeChat
                // installed; otherwise a toast says it is missing.
                if (ApplyUtil.checkWeChat(this)) {
                    WeChatUtil.sendAuthReq(this, "login_req");
                } else {
                    ToastUtil.showDefaultToast(this, "您还未安装微信");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 微信登录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void weChatLoginEvent(LoginMessage msg) {
        // The parameters must be staged before the request, because getArrayMap reads the same
        // shared map when the call below is built.
        MyParam.setArrayMap(true,
                "openid", msg.getOpen_id(),
                "unionid", msg.getUnion_id(),
                "nickname", msg.getNickname(),
                "headimg", msg.getHeadimg());
        // The dialog appears before the request. _onError dismisses it, while on success dismissal
        // waits for the delayed finish.
        final LoadDialog loadDialog = new LoadDialog(this, false);
        loadDialog.showProgress("微信登录中...");
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<LoginRegisterEntity>(this, false, false) {
            @Override
            public void _onError() {
                loadDialog.dismissProgress();
            }

            @Override
            public void onNext(LoginRegisterEntity loginRegisterEntity) {
                // After the credentials are saved, the two posted messages tell subscribers
                // elsewhere to refresh user state and cookies.
                SPUtil.put(LoginActivity.this, "uid", loginRegisterEntity.getUid());
                SPUtil.put(LoginActivity.this, "token", loginRegisterEntity.getToken());
                EventBus.getDefault().post(new UpdateUserMessage(100));
                EventBus.getDefault().post(new CookieMessage());
                // Dismissal and finish are delayed 2000 ms, so the screen stays up for two seconds
                // after a successful login.
                new Handler().postDelayed(() -> {
                    loadDialog.dismissProgress();
                    LoginActivity.this.finish();
                }, 2000);
            }
        }, "wxlogin", MyParam.getArrayMap()));
    }

    /**
     * 获取登录信息并且登录
     */
    private void login() {
        // Both inputs are trimmed, so an entry of only spaces counts as empty and gets the "cannot
        // be empty" toast.
        String phoneStr = inputPhoneNumber.getText().toString().trim();
        String psdStr = loginInputPassword.getText().toString().trim();

        // Emptiness is checked before format, so a blank phone number never reaches
        // RegularUtils.isMobileNo.
        if (!TextUtils.isEmpty(phoneStr) && !TextUtils.isEmpty(psdStr)) {
            if (!RegularUtils.isMobileNo(phoneStr)) {
                ToastUtil.showDefaultToast(this, "输入的手机号码有误");
            } else {
                MyParam.setArrayMap(true, "tel", phoneStr, "password", psdStr);
                // This subscriber uses the one-argument ProSubscriber constructor, unlike the
                // WeChat path. Its _onError is empty because no dialog exists before success.
                RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<LoginRegisterEntity>(this) {
                    @Override
                    public void _onError() {
                    }

                    @Override
                    public void onNext(LoginRegisterEntity loginRegisterEntity) {
                        SPUtil.put(LoginActivity.this, "token", loginRegisterEntity.getToken());
                        SPUtil.put(LoginActivity.this, "uid", loginRegisterEntity.getUid());
                        EventBus.getDefault().post(new UpdateUserMessage(100));
                        EventBus.getDefault().post(new CookieMessage());
                        // Here the progress dialog is created only after the response arrives,
                        // then closed together with the activity 2000 ms later.
                        final LoadDialog loadDialog = new LoadDialog(LoginActivity.this, false);
                        loadDialog.showProgress("载入中...");
                        new Handler().postDelayed(() -> {
                            loadDialog.dismissProgress();
                            LoginActivity.this.finish();
                        }, 2000);
                    }
                }, "login", MyParam.getArrayMap()));
            }
        } else {
            ToastUtil.showDefaultToast(this, "手机号码与密码不可为空");
        }
    }

    /**
     * Other code can close this screen by posting a CloseLoginMessage, which is delivered on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeEvent(CloseLoginMessage msg) {
        finish();
    }
}
