/*
 * Account page of the shop: it shows the user's profile, balance, points, level and badge counts,
 * and routes each tap to a native screen, an in-app web page, a recharge flow or sign-in.
 * refresh() first draws cached user data, then fires three independent requests (order counts,
 * user info, unread messages) whose callbacks update the views. It runs on resume, on unhide, on
 * swipe and on a type-111 UpdateUserMessage. Every request stages its parameters in the shared
 * MyParam map just before passing MyParam.getArrayMap(), so staging and sending must stay paired.
 */
package com.tormerex.shop.ui.fg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.tormerex.shop.R;
import com.tormerex.shop.common.alipay.ALiUtil;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.base.BaseFragment;
import com.tormerex.shop.common.util.ApplyUtil;
import com.tormerex.shop.common.util.ImageUtil;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.SpannableStringUtil;
import com.tormerex.shop.common.util.StringsUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.share.WeChatUtil;
import com.tormerex.shop.common.weight.CircleImageView;
import com.tormerex.shop.common.weight.TipTextView;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.msg.CartNumberMessage;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.ui.act.personal.PersonalMsgActivity;
import com.tormerex.shop.ui.act.personal.SettingActivity;
import com.tormerex.shop.ui.dialog.RechargeDialog;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的Fragment
 */
public class MyTwoFragment extends BaseFragment {
    /**
     * Views injected by ButterKnife from R.layout.fg_my_two; they are null until bound, which is
     * why the EventBus handlers check them before use.
     */
    @BindView(R.id.fg_my_two_setting)
    TipTextView mFgMyTwoSetting;
    @BindView(R.id.fg_my_two_thumb)
    CircleImageView mFgMyTwoThumb;
    @BindView(R.id.fg_my_two_name)
    TextView mFgMyTwoName;
    @BindView(R.id.fg_my_two_id)
    TextView mFgMyTwoId;
    @BindView(R.id.fg_my_two_level)
    TextView mFgMyTwoLevel;
    @BindView(R.id.fg_my_two_balance)
    TextView mFgMyTwoBalance;
    @BindView(R.id.fg_my_two_integral)
    TextView mFgMyTwoIntegral;
    @BindView(R.id.fg_my_wait_payment)
    TipTextView mFgMyWaitPayment;
    @BindView(R.id.fg_my_wait_receiver)
    TipTextView mFgMyWaitReceiver;
    @BindView(R.id.fg_my_wait_evaluate)
    TipTextView mFgMyWaitEvaluate;
    @BindView(R.id.fg_my_refund_after)
    TipTextView mFgMyRefundAfter;
    @BindView(R.id.fg_my_two_address)
    TipTextView mFgMyTwoAddress;
    @BindView(R.id.fg_my_two_cart)
    TipTextView mFgMyTwoCart;
    @BindView(R.id.fg_my_two_collect)
    TipTextView mFgMyTwoCollect;
    @BindView(R.id.fg_my_two_eval)
    TipTextView mFgMyTwoEval;
    @BindView(R.id.fg_my_two_ser)
    TipTextView mFgMyTwoSer;
    @BindView(R.id.fg_my_two_agency)
    TipTextView mFgMyTwoAgency;
    @BindView(R.id.fg_my_two_friend)
    TipTextView mFgMyTwoFriend;
    @BindView(R.id.fg_my_two_coupon)
    TipTextView mFgMyTwoCoupon;
    @BindView(R.id.fg_my_news)
    TipTextView mFgMyNews;
    /**
     * Its spinner is only switched off inside getUserInfo, on success, on error or when no uid is
     * stored.
     */
    @BindView(R.id.fg_my_two_swipe_refresh)
    SwipeRefreshLayout mFgMyTwoSwipeRefresh;

    /**
     * Registration is tied to the fragment instance, not the view, so the guard stops a second
     * register call when the view is recreated; EventBus throws if a subscriber registers twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Refreshing on every resume shows updated data after returning from the profile, settings,
     * web or payment screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Unregistering here rather than in onDestroyView keeps events arriving while the view is
     * gone.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Show/hide fragment switching does not call onResume, so becoming visible triggers the same
     * refresh.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            LogUtil.e("---->", "显示是否签到过");
            refresh();
        }
    }

    @Override
    protected void initView() {
        // A pull gesture runs the full refresh.
        mFgMyTwoSwipeRefresh.setOnRefreshListener(this::refresh);
    }

    @Override
    protected void initData() {
        try {
            // The cart count is cached in preferences as a string defaulting to "0"; "3" shows a
            // badge reading 3, "0" hides it, and a non-numeric value is logged and leaves the
            // badge unchanged.
            String number = String.valueOf(SPUtil.get(mActivity, "cache_cart_number", "0"));
            mFgMyTwoCart.setBigTipOn(Integer.parseInt(number) > 0, number);
        } catch (Exception e) {
            LogUtil.e("initData", "number format exception!");
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fg_my_two;
    }

    @OnClick({R.id.fg_my_two_top, R.id.fg_my_two_full_order, R.id.fg_my_two_sign,
            R.id.fg_my_wait_payment, R.id.fg_my_wait_receiver, R.id.fg_my_wait_evaluate,
            R.id.fg_my_refund_after, R.id.fg_my_two_address, R.id.fg_my_two_balance,
            R.id.fg_my_two_integral, R.id.fg_my_two_cart, R.id.fg_my_two_collect,
            R.id.fg_my_two_eval, R.id.fg_my_two_ser, R.id.fg_my_two_setting,
            R.id.fg_my_two_agency, R.id.fg_my_two_friend, R.id.fg_my_two_coupon,
            R.id.fg_my_news})
    public void onViewClicked(View view) {
        // Each case either starts a native activity or hands a fixed URL to turnWeb; the three
        // pending-order entries differ only by show_type 1, 2 and 3, and fg_my_two_ser and
        // fg_my_news open the same message page.
        switch (view.getId()) {
            case R.id.fg_my_two_top:
                startActivity(new Intent(mActivity.getApplicationContext(), PersonalMsgActivity.class));
                break;
            case R.id.fg_my_two_full_order:
                turnWeb("http://www.shop.example/wx_order/product_orderlist");
                break;
            case R.id.fg_my_two_sign:
                isSign();
                break;
            case R.id.fg_my_wait_payment:
                turnWeb("http://www.shop.example/wx_order/product_orderlist?show_type=1");
                break;
            case R.id.fg_my_wait_receiver:
                turnWeb("http://www.shop.example/wx_order/product_orderlist?show_type=2");
                break;
            case R.id.fg_my_wait_evaluate:
                turnWeb("http://www.shop.example/wx_order/product_orderlist?show_type=3");
                break;
            case R.id.fg_my_refund_after:
                turnWeb("http://www.shop.example/wx_order/product_refund");
                break;
            case R.id.fg_my_two_address:
                turnWeb("http://www.shop.example/wx_user/myaddress");
                break;
            case R.id.fg_my_two_balance:
                // Choice 0 is paid through WeChat, after checking it is installed; any other
                // choice goes to Alipay. The paytype staged here equals the argument given to
                // recharges, so the request and the onNext branch agree.
                RechargeDialog.recharge(mActivity, (which, pwd, money) -> {
                    if (which == 0) {
                        if (ApplyUtil.checkWeChat(mActivity)) {
                            // recharges does not stage parameters itself, so money, paytype and
                            // pwd must be set right before calling it.
                            MyParam.setArrayMap(true, "money", money, "paytype", 0, "pwd", pwd);
                            recharges(0);
                        } else {
                            ToastUtil.showDefaultToast(mActivity, "您尚未安装微信");
                        }
                    } else {
                        MyParam.setArrayMap(true, "money", money, "paytype", 1, "pwd", pwd);
                        recharges(1);
                    }
                });
                break;
            case R.id.fg_my_two_cart:
                turnWeb("http://www.shop.example/wx_cart/cart");
                break;
            case R.id.fg_my_two_collect:
                turnWeb("http://www.shop.example/wx_user/mycollect");
                break;
            case R.id.fg_my_two_eval:
                turnWeb("http://www.shop.example/wx_user/mycomment");
                break;
            case R.id.fg_my_two_ser:
                turnWeb("http://www.shop.example/weixin/message");
                break;
            case R.id.fg_my_two_setting:
                startActivity(new Intent(mActivity.getApplicationContext(), SettingActivity.class));
                break;
            case R.id.fg_my_two_integral:
                turnWeb("http://www.shop.example/wx_user/scoresdetail");
                break;
            case R.id.fg_my_two_agency:
                turnWeb("http://www.shop.example/wx_order/agent_orderlist");
                break;
            case R.id.fg_my_two_friend:
                turnWeb("http://www.shop.example/wx_order/friend_orderlist");
                break;
            case R.id.fg_my_two_coupon:
                turnWeb("http://www.shop.example/wx_user/mycoupon");
                break;
            case R.id.fg_my_news:
                turnWeb("http://www.shop.example/weixin/message");
                break;
            default:
                break;
        }
    }

    /**
     * 订单数量统计
     */
    private void orderCount() {
        // Only runs when a uid is stored; otherwise the order badges keep their current state.
        if (SPUtil.contains(mActivity, "uid")) {
            MyParam.setArrayMap(true);
            RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(
                    new ProSubscriber<int[]>(mActivity, false, false) {
                        @Override
                        public void _onError() {
                        }

                        @Override
                        public void onNext(int[] result) {
                            try {
                                // Index 0 of the result is not read; 1 to 3 give numbered badges,
                                // 4 to 7 plain dots. For {x, 2, 0, ...} the pending-payment badge
                                // shows 2 and pending-receipt is hidden; a shorter array throws
                                // partway and is swallowed, keeping the badges already set.
                                mFgMyWaitPayment.setBigTipOn(result[1] > 0, String.valueOf(result[1]));
                                mFgMyWaitReceiver.setBigTipOn(result[2] > 0, String.valueOf(result[2]));
                                mFgMyWaitEvaluate.setBigTipOn(result[3] > 0, String.valueOf(result[3]));
                                mFgMyTwoFriend.setTipOn(result[4] > 0);
                                mFgMyTwoAgency.setTipOn(result[5] > 0);
                                mFgMyTwoCoupon.setTipOn(result[6] > 0);
                                mFgMyTwoCollect.setTipOn(result[7] > 0);
                            } catch (Exception ignore) {
                            }
                        }
                    }, "ordercount", MyParam.getArrayMap()));
        }
    }

    /**
     * 消息统计
     */
    private void getNews() {
        if (SPUtil.contains(mActivity, "uid")) {
            MyParam.setArrayMap(true);
            RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(
                    new ProSubscriber<Integer>(mActivity, false, false) {
                        @Override
                        public void _onError() {
                        }

                        @Override
                        public void onNext(Integer result) {
                            try {
                                // A null result fails when unboxed and is swallowed, leaving the
                                // dot as it was.
                                mFgMyNews.setTipOn(result > 0);
                            } catch (Exception ignore) {
                            }
                        }
                    }, "userNoReadMessage", MyParam.getArrayMap()));
        }
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        if (SPUtil.contains(mActivity, "uid")) {
            MyParam.setArrayMap(true);
            RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(
                    new ProSubscriber<UserEntity>(mActivity, false, false) {
                        @Override
                        public void _onError() {
                            // Views are only touched while the host activity is not finishing.
                            if (!mActivity.isFinishing()) {
                                mFgMyTwoSwipeRefresh.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onNext(UserEntity entity) {
                            if (!mActivity.isFinishing()) {
                                // setUserInfo reads through the static UserEntity.getValue, not
                                // this entity, so it runs after toJson.
                                entity.toJson();
                                mFgMyTwoSwipeRefresh.setRefreshing(false);
                                setUserInfo();
                                // Tags are cleared before the alias is set to the user id and a
                                // single tag holding the user type, so a change of type leaves no
                                // old tag behind.
                                JPushInterface.cleanTags(mActivity, 0);
                                Set<String> set = new HashSet<>();
                                set.add(entity.getUser_type());
                                JPushInterface.setAlias(mActivity, 0, entity.getId());
                                JPushInterface.setTags(mActivity, 0, set);
                            }
                        }
                    }, "info", MyParam.getArrayMap()));
        } else {
            // Without a uid no request is made, so the spinner must be stopped here or a pull
            // would spin forever.
            mFgMyTwoSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * 充值
     *
     * @param type 支付类型
     */
    private void recharges(int type) {
        // The server's string reply is passed unchanged to the payment SDK matching the type.
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(mActivity, true, false) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(String entity) {
                if (type == 1) {
                    new ALiUtil(mActivity, 1).sendPay(entity);
                } else if (type == 0) {
                    // The wx_type preference is written before sendPay, so it is already stored
                    // when the WeChat flow returns.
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
        // Only reached from isSign after the issign request succeeds.
        MyParam.setArrayMap(true);
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(mActivity) {
            @Override
            public void _onError() {

            }

            @Override
            public void onNext(String entity) {
                // The toast text comes from the network_message preference, not from the reply
                // body; user info is then reloaded so points are redrawn.
                ToastUtil.showDefaultToast(mActivity, String.valueOf(SPUtil.get(mActivity, "network_message", "")));
                getUserInfo();
            }
        }, "sign", MyParam.getArrayMap()));
    }

    /**
     * 用户信息
     */
    private void setUserInfo() {
        mFgMyTwoName.setText(String.valueOf(UserEntity.getValue("nickname")));
        // The id is read from preferences, defaulting to the literal text "null" when no uid is
        // stored.
        mFgMyTwoId.setText(String.format(getString(R.string.id), String.valueOf(SPUtil.get(MyApp.context, "uid", "null"))));
        ImageUtil.glideLoadImage(String.valueOf(UserEntity.getValue("headimg")), mFgMyTwoThumb, mActivity);
        // An empty money value shows as "0.00"; the text up to the first newline is coloured, so
        // for a result like "12.50\nBalance" only "12.50" is highlighted.
        String balanceStr = String.format(getString(R.string.balance), StringsUtil.isEmpty(String.valueOf(UserEntity.getValue("money"))) ? "0.00" : String.valueOf(UserEntity.getValue("money")));
        mFgMyTwoBalance.setText(SpannableStringUtil.getInstance().setString(balanceStr).setForegroundColor(getResources().getColor(R.color.colorPrimary), 0, balanceStr.indexOf("\n")).getSpannableBuilder());
        // Same layout as the balance, with empty points shown as "0".
        String integralStr = String.format(getString(R.string.integral), StringsUtil.isEmpty(String.valueOf(UserEntity.getValue("scores"))) ? "0" : String.valueOf(UserEntity.getValue("scores")));
        mFgMyTwoIntegral.setText(SpannableStringUtil.getInstance().setString(integralStr).setForegroundColor(getResources().getColor(R.color.colorPrimary), 0, integralStr.indexOf("\n")).getSpannableBuilder());
        // user_type "0" shows regular user, "1" shows member, and any other value, including a
        // missing one, shows agent.
        mFgMyTwoLevel.setText(TextUtils.equals("0", String.valueOf(UserEntity.getValue("user_type"))) ? "普通用户" : TextUtils.equals("1", String.valueOf(UserEntity.getValue("user_type"))) ? "会员用户" : "代理用户");
    }

    /**
     * 是否签到
     */
    private void isSign() {
        // A successful issign reply leads to the actual sign request; the error path opens the
        // sign page in the web view instead.
        MyParam.setArrayMap(true);
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(mActivity) {
            @Override
            public void _onError() {
                turnWeb("http://www.shop.example/wx_user/mysign");
            }

            @Override
            public void onNext(String entity) {
                sign();
            }
        }, "issign", MyParam.getArrayMap()));
    }

    /**
     * 刷新操作
     */
    private void refresh() {
        // Cached values are drawn at once; the three requests that follow run independently and
        // their replies may arrive in any order, with getUserInfo redrawing the profile when it
        // returns.
        setUserInfo();
        orderCount();
        getUserInfo();
        getNews();
    }

    /**
     * Delivered on the main thread because refresh touches views; other message types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserEvent(UpdateUserMessage message) {
        // The fragment stays registered after its view is gone, so the refresh waits for a bound view.
        if (message.getType() == 111 && mFgMyTwoName != null) {
            LogUtil.d("fg");
            refresh();
        }
    }

    /**
     * Cart updates pushed from elsewhere; a number of 5 shows a badge reading 5 and 0 hides it,
     * with the same null check as above.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCartEvent(CartNumberMessage message) {
        if (mFgMyTwoCart != null) {
            mFgMyTwoCart.setBigTipOn(message.getNumber() > 0, String.valueOf(message.getNumber()));
        }
    }

}
