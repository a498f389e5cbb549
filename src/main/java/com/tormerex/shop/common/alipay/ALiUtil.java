/*
 * Runs an Alipay payment on a background thread and reports the outcome on the thread that built
 * the object. sendPay calls PayTask.payV2 on a new thread, tags the result map with a message code
 * chosen from type, and posts it to mHandler. The handler reads resultStatus and shows a toast.
 * For order payments it also posts an EventBus string and opens WebActivity on an order-list URL.
 * For recharges, a success posts an UpdateUserMessage instead.
 */
package com.tormerex.shop.common.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.ui.act.WebActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ALiUtil {

    private static final int SDK_PAY_FLAG = 999;

    private static final int SDK_RECHARGE_FLAG = 998;

    private Activity activity;

    private int type;

    public ALiUtil(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    /**
     * Handler() binds to the Looper of the thread running this field initializer. The object must
     * therefore be constructed on a thread with a Looper, usually the main thread, and
     * handleMessage then runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HashMap<String, String> result = (HashMap<String, String>) msg.obj;
            LogUtil.e(result.toString());
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    EventBus.getDefault().post("close_x_main");
                    Intent intent = new Intent(activity.getApplicationContext(), WebActivity.class);
                    // resultStatus is parsed to an int. A value of 9000 adds show_type=2 to the
                    // order-list URL and toasts success. A value of 8000 toasts that the order is
                    // processing, and any other value toasts failure. Both non-9000 cases open the
                    // plain order list.
                    if (Integer.parseInt(String.valueOf(result.get("resultStatus"))) == 9000) {
                        intent.putExtra("url", "http://www.shop.example/wx_order/product_orderlist?show_type=2");
                        ToastUtil.showDefaultToast(activity, "订单支付成功");
                    } else {
                        intent.putExtra("url", "http://www.shop.example/wx_order/product_orderlist");
                        if (Integer.parseInt(String.valueOf(result.get("resultStatus"))) == 8000) {
                            ToastUtil.showDefaultToast(activity, "订单正在处理中");
                        } else {
                            ToastUtil.showDefaultToast(activity, "订单支付失败");
                        }
                    }
                    activity.startActivity(intent);
                    break;
                }
                case SDK_RECHARGE_FLAG: {
                    if (Integer.parseInt(String.valueOf(result.get("resultStatus"))) == 9000) {
                        ToastUtil.showDefaultToast(activity, "支付成功");
                        EventBus.getDefault().post(new UpdateUserMessage(111));
                    } else {
                        if (Integer.parseInt(String.valueOf(result.get("resultStatus"))) == 8000) {
                            ToastUtil.showDefaultToast(activity, "正在处理中");
                        } else {
                            ToastUtil.showDefaultToast(activity, "支付失败");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    public void sendPay(String payInfo) {
        // payV2 blocks until the payment ends, so it runs off the calling thread, and its result
        // reaches the UI only through mHandler.
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(payInfo, true);
            Message msg = new Message();
            // A type of 0 selects the order flow and 1 the recharge flow. Any other value leaves
            // what at 0, which the handler's default case ignores.
            if (type == 0) {
                msg.what = SDK_PAY_FLAG;
            } else if (type == 1) {
                msg.what = SDK_RECHARGE_FLAG;
            }
            msg.obj = result;
            mHandler.sendMessage(msg);
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
