/*
 * Shows the signed-in user's profile page: name, avatar, balance, points, level and daily sign-in
 * state, with buttons for recharge, scanning and a set of web pages. Cached values are read
 * through UserEntity.getValue and SPUtil, and setUserInfo repaints the views from them. Network
 * calls go through RetrofitUtils.doHttp with a ProSubscriber. Each call's parameters are first put
 * into MyParam's shared map with setArrayMap and then read back with getArrayMap, so the two calls
 * must stay next to each other. Data is reloaded on resume, when the fragment is shown again, on
 * pull-to-refresh and on an UpdateUserMessage event.
 */
package com.tormerex.shop.ui.fg;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tormerex.shop.R;
import com.tormerex.shop.common.alipay.ALiUtil;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.base.BaseFragment;
import com.tormerex.shop.common.util.ApplyUtil;
import com.tormerex.shop.common.util.DateTimeUtil;
import com.tormerex.shop.common.util.ImageUtil;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.RootUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.SnackbarUtil;
import com.tormerex.shop.common.util.SpannableStringUtil;
import com.tormerex.shop.common.util.StringsUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.TypedUtil;
import com.tormerex.shop.common.util.photo.TakePhotoDialog;
import com.tormerex.shop.common.util.share.WeChatUtil;
import com.tormerex.shop.common.weight.CircleImageView;
import com.tormerex.shop.common.weight.TipTextView;
import com.tormerex.shop.model.entity.OrderCountEntity;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.ui.act.ScannerActivity;
import com.tormerex.shop.ui.act.personal.UpdateLoginPsdActivity;
import com.tormerex.shop.ui.dialog.RechargeDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人
 */

public class MyFragment extends BaseFragment {

    /**
     * Tapping this icon opens the scanner after the camera check in onViewClicked.
     */
    @BindView(R.id.fg_my_setting)
    ImageView         fgMySetting;
    /**
     * Shows either "已签到" (signed in) or "点击签到" (tap to sign in); isSign and sign keep it in step
     * with the locally stored sign date.
     */
    @BindView(R.id.fg_my_sign_tv)
    TextView          fgMySignTv;
    @BindView(R.id.fg_my_thumb)
    CircleImageView   fgMyThumb;
    @BindView(R.id.fg_my_name)
    TextView          fgMyName;
    @BindView(R.id.fg_my_level)
    TextView          fgMyLevel;
    @BindView(R.id.fg_my_swipe_refresh)
    SwipeRefreshLayout fgMySwipeRefresh;

    @BindView(R.id.fg_my_balance)
    TextView fgMyBalance;
    @BindView(R.id.fg_my_integral)
    TextView fgMyIntegral;

    /**
     * The order-status entries share one view type and each opens its own order-list page.
     */
    @BindView(R.id.fg_my_wait_payment)
    TipTextView fgMyWaitPayment;
    @BindView(R.id.fg_my_wait_receiver)
    TipTextView fgMyWaitReceiver;
    @BindView(R.id.fg_my_wait_evaluate)
    TipTextView fgMyWaitEvaluate;
    @BindView(R.id.fg_my_refund_after)
    TipTextView fgMyRefundAfter;
    @BindView(R.id.fg_my_full_order)
    TipTextView fgMyFullOrder;

    public MyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // EventBus throws if the same subscriber is registered twice, and onCreateView can run
        // again for this instance when its view is rebuilt, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {//加上判断
            EventBus.getDefault().register(this);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fragment switched with hide/show gets no onResume, so the profile and sign state are
        // refreshed here when it becomes visible.
        if (!hidden) {
            LogUtil.e("---->", "显示是否签到过");
            setUserInfo();
            isSign();
        }
    }

    @Override
    protected void initView() {
        fgMySwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        fgMySwipeRefresh.setHorizontalScrollBarEnabled(true);
        // Only getUserInfo's callbacks clear the refresh spinner; isSign runs beside it to update
        // the sign label.
        fgMySwipeRefresh.setOnRefreshListener(() -> {
            isSign();
            getUserInfo();
        });
    }

    @Override
    protected void initData() {
        // Fills the views from cached values at once, before any request returns.
        setUserInfo();
    }

    @Override
    protected int getLayout() {
        return R.layout.fg_my;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("userInfo----");
        setUserInfo();
        ordercount();
        isSign();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView so the event bus does not keep this fragment
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @OnClick({R.id.fg_my_balance, R.id.fg_my_setting, R.id.fg_my_collect, R.id.fg_my_integral,
            R.id.fg_my_wait_payment, R.id.fg_my_wait_receiver, R.id.fg_my_wait_evaluate, R.id.fg_my_refund_after,
            R.id.fg_my_agency_order, R.id.fg_my_full_order, R.id.fg_my_receiver_address, R.id.fg_my_coupon,
            R.id.fg_my_evaluate, R.id.fg_my_linear, R.id.fg_my_login_psd, R.id.fg_my_sign_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.fg_my_balance://充值
                // The dialog returns the chosen channel, the password and the amount; which == 0
                // goes through WeChatUtil and any other value through ALiUtil.
                RechargeDialog.recharge(mActivity, (which, pwd, money) -> {
                    if (which == 0) {//wechat
                        if (ApplyUtil.checkWeChat(mActivity)) {
                            // The parameters must be set before recharges, because it reads them
                            // back from MyParam's shared map; paytype matches the type passed in.
                            MyParam.setArrayMap(true, "money", money, "paytype", 0, "pwd", pwd);
                            recharges(0);
                        } else {
                            ToastUtil.showDefaultToast(mActivity, "您尚未安装微信");
                        }
                    } else {//ali
                        MyParam.setArrayMap(true, "money", money, "paytype", 1, "pwd", pwd);
                        recharges(1);
                    }
                });
                break;
            // Both ids fall through to the same scanner action.
            case R.id.fg_my_linear:
            case R.id.fg_my_setting://扫一扫
                RxPermissions.getInstance(mActivity).request(Manifest.permission.CAMERA).subscribe(granted -> {
                    if (granted) {
                        // A granted permission alone is not enough: if RootUtil reports that the
                        // camera cannot be used, the user is sent to settings just as on a denial.
                        if (RootUtil.cameraIsCanUse()) {
                            startActivity(new Intent(mActivity.getApplicationContext(), ScannerActivity.class));
                        } else {
                            TakePhotoDialog.openSetting(mActivity, "相机");
                        }
                    } else {
                        TakePhotoDialog.openSetting(mActivity, "相机");
                    }
                });
                break;
            case R.id.fg_my_collect://我的收藏
                turnWeb("http://www.shop.example/wx_user/mycollect");
                break;
            case R.id.fg_my_integral://积分明细
                turnWeb("http://www.shop.example/wx_user/scoresdetail");
                break;
            case R.id.fg_my_wait_payment://待付款
                turnWeb("http://www.shop.example/wx_order/product_orderlist?show_type=1");
                break;
            case R.id.fg_my_wait_receiver://待收货
                turnWeb("http://www.shop.example/wx_order/product_orderlist?show_type=2");
                break;
            case R.id.fg_my_wait_evaluate://待评价
                turnWeb("http://www.shop.example/wx_order/product_orderlist?show_type=3");
                break;
            case R.id.fg_my_refund_after://售后
                turnWeb("http://www.shop.example/wx_order/product_refund");
                break;
            case R.id.fg_my_agency_order://代理订单
                turnWeb("http://www.shop.example/wx_order/agent_orderlist");
                break;
            case R.id.fg_my_full_order://全部订单
                turnWeb("http://www.shop.example/wx_order/product_orderlist");
                break;
            case R.id.fg_my_receiver_address:
                turnWeb("http://www.shop.example/wx_user/myaddress");
                break;
            case R.id.fg_my_coupon://代金券
                turnWeb("http://www.shop.example/wx_user/mycoupon");
                break;
            case R.id.fg_my_evaluate:
                turnWeb("http://www.shop.example/wx_user/mycomment");
                break;
            case R.id.fg_my_login_psd:
                // Changing the login password needs a bound phone number, so an empty "tel" value
                // only shows a toast.
                if (TextUtils.isEmpty(String.valueOf(UserEntity.getValue("tel")))) {
                    ToastUtil.showDefaultToast(mActivity, "请先绑定手机号!");
                } else {
                    startActivity(new Intent(mActivity.getApplicationContext(), UpdateLoginPsdActivity.class));
                }
                break;
            case R.id.fg_my_sign_tv:
                // If the stored sign time equals the current getCurrentTime string, the user has
                // already signed, and the sign page opens instead of sending another sign request.
                String timeStr = String.valueOf(SPUtil.get(mActivity, "sign_tag_time", ""));
                LogUtil.e(DateTimeUtil.getCurrentTime(), timeStr);
                if (TextUtils.equals(timeStr, DateTimeUtil.getCurrentTime())) {
                    turnWeb("http://www.shop.example/wx_user/mysign");
                } else {
                    sign();
                }
                break;

        }
    }


    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Does nothing when no "uid" is stored, so a refresh started without one leaves the
        // spinner running.
        if (SPUtil.contains(mActivity, "uid")) {
            MyParam.setArrayMap(true);
            RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<UserEntity>(mActivity, false, false) {
                @Override
                public void _onError() {
                    fgMySwipeRefresh.setRefreshing(false);
                }

                @Override
                public void onNext(UserEntity entity) {
                    // The snackbar text is whatever message the network layer last stored under
                    // "network_message", not a field of the returned entity.
                    SnackbarUtil.with(fgMySetting)
                            .setBgColor(getResources().getColor(R.color.colorPrimary))
                            .setMessage(String.valueOf(SPUtil.get(mActivity, "network_message", "")))
                            .show();
                    // Called before setUserInfo, which reads the new values through
                    // UserEntity.getValue rather than from this entity.
                    entity.toJson();
                    fgMySwipeRefresh.setRefreshing(false);
                    setUserInfo();
                }

            }, "info", MyParam.getArrayMap()));
        }
    }

    /**
     * 充值
     */
    private void recharges(int type) {
        // The server reply is a payment order string that is handed on unchanged to the chosen
        // payment utility.
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(mActivity, true, false) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(String entity) {
                if (type == 1) {
                    new ALiUtil(mActivity, 1).sendPay(entity);
                } else if (type == 0) {
                    // The "recharge" tag is stored before the payment starts, so it is already in
                    // place whenever it is read back after payment.
                    SPUtil.put(mActivity, "wx_type", "recharge");
                    WeChatUtil.sendPay(entity);
                }
            }
        }, "recharge", MyParam.getArrayMap()));
    }

    /**
     * 签到
     */
    private void sign() {
        // Sign-in sends no extra parameters, but the shared map is reset so values from an earlier
        // call are not sent.
        MyParam.setArrayMap(true);
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(mActivity, true, false) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(String entity) {
                // The current time string is saved as the sign mark, so isSign and the sign button
                // see the user as signed without asking the server again.
                SPUtil.put(mActivity, "sign_tag_time", DateTimeUtil.getCurrentTime());
                fgMySignTv.setText("已签到");
                ToastUtil.showDefaultToast(mActivity,String.valueOf(SPUtil.get(mActivity, "network_message", "")));
                // Reloads the user data so balance and points shown after signing come from the
                // server.
                getUserInfo();
            }
    }, "sign", MyParam.getArrayMap()));
}

    /**
     * Checks sign state only for a logged-in user, which here means a stored "uid" and a non-empty
     * "token".
     */
    private void isSign() {
        if (SPUtil.contains(mActivity, "uid") && !(TextUtils.isEmpty(String.valueOf(SPUtil.get(mActivity, "token", ""))))) {
            String timeStr = String.valueOf(SPUtil.get(mActivity, "sign_tag_time", ""));
            LogUtil.e(DateTimeUtil.getCurrentTime(), timeStr);
            // When the local mark matches, no request is made; otherwise the label is reset first
            // and the server decides through the issign call.
            if (TextUtils.equals(timeStr, DateTimeUtil.getCurrentTime())) {
                fgMySignTv.setText("已签到");
            } else {
                fgMySignTv.setText("点击签到");
                MyParam.setArrayMap(true);
                RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(mActivity, false, false) {
                    @Override
                    public void _onError() {
                        // 服务端提示今日已签到时,记录本地签到日期
                        if (TextUtils.equals(String.valueOf(SPUtil.get(MyApp.context, "sign_message", "")), "sign")) {
                            SPUtil.put(mActivity, "sign_tag_time", DateTimeUtil.getCurrentTime());
                            SPUtil.remove(mActivity, "sign_message");
                            fgMySignTv.setText("已签到");
                        }
                    }

                    @Override
                    public void onNext(String entity) {
                        // A successful issign reply means the user has not signed yet, so the
                        // label stays on the tap prompt.
                        fgMySignTv.setText("点击签到");
                    }


                }, "issign", MyParam.getArrayMap()));
            }
        }
    }

    private void ordercount() {
        if (SPUtil.contains(mActivity, "uid")) {
            MyParam.setArrayMap(true);
            RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<OrderCountEntity>(mActivity, false, false) {
                @Override
                public void _onError() {
                }

                @Override
                public void onNext(OrderCountEntity entity) {
                }

            }, "ordercount", MyParam.getArrayMap()));
        }
    }

    private void setUserInfo() {
        // The nickname and the stored uid are formatted into the username_and_id resource; "null"
        // is used when no uid is stored.
        String nameStr = String.format(getResources().getString(
                R.string.username_and_id),
                String.valueOf(UserEntity.getValue("nickname")),
                String.valueOf(SPUtil.get(MyApp.context, "uid", "null")));
        // Everything from the first line break to the end is drawn at 14sp; for example, "Tom\nID
        // 42" has its break at index 3, so characters 3 to 9 get the smaller size.
        fgMyName.setText(SpannableStringUtil.getInstance().setString(nameStr)
                .setAbsoluteSize((int) TypedUtil.getTypedValueInSP(mActivity, 14),
                        nameStr.indexOf("\n"), nameStr.length())
                .getSpannableBuilder());

        String url = String.valueOf(UserEntity.getValue("headimg"));
        ImageUtil.glideLoadImage(url, fgMyThumb, mActivity);
        // An empty money value is shown as "0.00"; the span colours only the text before the first
        // line break, so the amount stands out from the label below it.
        String balanceStr = String.format(getString(R.string.balance), StringsUtil.isEmpty(String.valueOf(UserEntity.getValue("money"))) ? "0.00" : String.valueOf(UserEntity.getValue("money")));
        fgMyBalance.setText(SpannableStringUtil.getInstance().setString(balanceStr)
                .setForegroundColor(getResources().getColor(R.color.colorPrimary), 0, balanceStr.indexOf("\n"))
                .getSpannableBuilder());

        // An empty points value is shown as "0", coloured the same way as the balance.
        String integralStr = String.format(getString(R.string.integral), StringsUtil.isEmpty(String.valueOf(UserEntity.getValue("scores"))) ? "0" : String.valueOf(UserEntity.getValue("scores")));
        fgMyIntegral.setText(SpannableStringUtil.getInstance().setString(integralStr)
                .setForegroundColor(getResources().getColor(R.color.colorPrimary), 0, integralStr.indexOf("\n"))
                .getSpannableBuilder());
        // A user_type of "0" shows "普通用户" (regular user), "1" shows "会员用户" (member); any other
        // value, a missing one included, shows "代理用户" (agent).
        fgMyLevel.setText(TextUtils.equals("0", String.valueOf(UserEntity.getValue("user_type"))) ? "普通用户" : TextUtils.equals("1", String.valueOf(UserEntity.getValue("user_type"))) ? "会员用户" : "代理用户");
    }

    /**
     * Runs on the main thread because it can lead to view updates once the reload returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserEvent(UpdateUserMessage message) {
        // Only messages of type 111 trigger a reload; any other type is ignored here.
        if (message.getType() == 111) {
            LogUtil.d("fg");
            getUserInfo();
        }
    }


}
