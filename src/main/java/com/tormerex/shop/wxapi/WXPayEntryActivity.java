/*
 * Extends WXEntryActivity, so Intent delivery and closing on unrecognized Intents stay the same,
 * but onResp is replaced and only pay results are acted on. The wx_type value stored before paying
 * picks the branch. A recharge result shows a toast and, on success, posts UpdateUserMessage. An
 * order result posts the close_x_main event and opens the order list page in WebActivity.
 */
package com.tormerex.shop.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.ui.act.WebActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付的回调界面（与 WXEntryActivity 一样把微信的回答交给 SDK）：wx_type 为 recharge 时是充值，否则是订单支付；提示与支付宝的相同
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // wx_type is read and then removed. A later payment without a freshly stored wx_type,
            // or a missing key read as empty, is treated as an order payment.
            boolean recharge = "recharge".equals(String.valueOf(SPUtil.get(this, "wx_type", "")));
            SPUtil.remove(this, "wx_type");
            if (recharge) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    ToastUtil.showDefaultToast(this, "支付成功");
                    EventBus.getDefault().post(new UpdateUserMessage(111));
                } else {
                    ToastUtil.showDefaultToast(this, "支付失败");
                }
            } else {
                EventBus.getDefault().post("close_x_main");
                // Built from the application context and started from this screen before it
                // finishes.
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    // Success opens the list with show_type=2 and failure opens the plain list, so
                    // both outcomes land on the order list.
                    intent.putExtra("url", "http://www.shop.example/wx_order/product_orderlist?show_type=2");
                    ToastUtil.showDefaultToast(this, "订单支付成功");
                } else {
                    intent.putExtra("url", "http://www.shop.example/wx_order/product_orderlist");
                    ToastUtil.showDefaultToast(this, "订单支付失败");
                }
                startActivity(intent);
            }
        }
        // Runs for every response, pay or not, so the screen always closes after onResp.
        finish();
    }
}
