/*
 * Sets a payment password in two passes of the same activity. The first instance takes the new
 * password from a PsdInputBox and starts a second instance with "key" set, passing on the password
 * and the "icon" and "yzm" extras it received. The second instance asks for the same input again:
 * a mismatch shows a toast and clears the box, while a match puts pwd, pwd1, icon and yzm into
 * MyParam and sends "updpaypwd". Confirming the success dialog posts UpdatePayPsdMessage, and
 * closeActivity answers it by finishing.
 */
package com.tormerex.shop.ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.weight.PsdInputBox;
import com.tormerex.shop.model.entity.SendCodeEntity;
import com.tormerex.shop.model.msg.UpdatePayPsdMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.ui.dialog.TipDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaymentPsdActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right)
    TextView toolbarRight;
    @BindView(R.id.payment_password_first)
    TextView paymentPasswordFirst;
    @BindView(R.id.payment_password_second)
    TextView paymentPasswordSecond;
    @BindView(R.id.payment_password_box)
    PsdInputBox paymentPasswordBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_payment_psd);
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing on resume means that coming back to a screen, for example pressing back from
        // the confirmation step, starts with an empty box.
        paymentPasswordBox.clearAll();
    }

    @Override
    protected void initView() {
        // First screen takes the new password, the second ("key" set) confirms it
        if (!getIntent().getBooleanExtra("key", false)) {
            initToolbar(toolbar, toolbarTitle, getString(R.string.pay_password));
            paymentPasswordFirst.setVisibility(View.VISIBLE);
            paymentPasswordSecond.setVisibility(View.GONE);
            // The first-step screen stays on the back stack under the second one; the entered code
            // travels only as the "password" extra.
            paymentPasswordBox.setOnInputCompleteListener(code -> {
                Intent intent = new Intent(getApplicationContext(), PaymentPsdActivity.class);
                intent.putExtra("key", true);
                intent.putExtra("icon", getIntent().getStringExtra("icon"));
                intent.putExtra("yzm", getIntent().getStringExtra("yzm"));
                intent.putExtra("password", code);
                startActivity(intent);
            });
        } else {
            toolbarRight.setVisibility(View.VISIBLE);
            initToolbar(toolbar, toolbarTitle, getString(R.string.pay_password), toolbarRight, getString(R.string.reset));
            paymentPasswordFirst.setVisibility(View.GONE);
            paymentPasswordSecond.setVisibility(View.VISIBLE);
            paymentPasswordBox.setOnInputCompleteListener(code -> {
                // psd is the first entry, taken from the extra. TextUtils.equals also copes with
                // null on either side.
                String psd = getIntent().getStringExtra("password");
                if (!TextUtils.equals(code, psd)) {
                    ToastUtil.showDefaultToast(this, "两次输入的密码不一样");
                    paymentPasswordBox.clearAll();
                } else {
                    // pwd and pwd1 get the same value, because only matching entries reach this
                    // branch. The parameters have to be set before updPayPwd, which reads them
                    // back through getArrayMap.
                    MyParam.setArrayMap(true,
                            "pwd", psd,
                            "pwd1", code,
                            "icon", getIntent().getStringExtra("icon"),
                            "yzm", getIntent().getStringExtra("yzm")
                    );
                    updPayPwd();
                }
            });
        }

    }

    @Override
    protected void initData() {

    }

    private void updPayPwd() {
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<SendCodeEntity>(this) {
            @Override
            public void onNext(SendCodeEntity o) {
                // The dialog text is whatever is stored under "network_message", not a field of
                // the returned entity.
                TipDialog.singleDialog("提示", String.valueOf(SPUtil.get(PaymentPsdActivity.this, "network_message", "")), PaymentPsdActivity.this, new TipDialog.OnButtonClickListener() {
                    @Override
                    public void clickConfirm() {
                        // Posting instead of calling finish closes every PaymentPsdActivity that
                        // receives the event, which can include the first-step instance below this
                        // one.
                        EventBus.getDefault().post(new UpdatePayPsdMessage());
                    }

                    @Override
                    public void clickCancel() {

                    }
                });
            }

            @Override
            public void _onError() {

            }
        }, "updpaypwd", MyParam.getArrayMap()));
    }


    @OnClick(R.id.payment_second_back)
    public void onViewClicked() {
        // This back control only clears the entered digits; it does not leave the screen.
        paymentPasswordBox.clearAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeActivity(UpdatePayPsdMessage msg) {
        finish();
    }
}
