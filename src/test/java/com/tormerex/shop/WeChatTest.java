/*
 * Tests WeChat sign-in, binding, payment and sharing by acting as WeChat's app: start registers a
 * package named com.tencent.mm with its pay entry meta-data, so the SDK finds it installed. A test
 * makes the app send a request, and weChatRequest takes the intent the app started toward that
 * package, which SendAuth.Req or PayReq decode. answer then delivers a response through
 * MMessageActV2 from a context claiming WeChat's package and starts the callback screen. Order
 * matters, because weChatRequest and answer both take the next started activity from the same
 * queue. The request must therefore be consumed before answer, or answer would start the outgoing
 * intent instead. Server effects are checked through ShopServer's user records and its weChat()
 * authorizations.
 */
package com.tormerex.shop;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tormerex.shop.common.weight.AuthCodeView;
import com.tormerex.shop.common.weight.TipTextView;
import com.tormerex.shop.ui.act.WebActivity;
import com.tormerex.shop.ui.javascript.JsAndJavaInteractive;
import com.tormerex.shop.wxapi.WXPayEntryActivity;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.personal.PersonalMsgActivity;
import com.tormerex.shop.wxapi.WXEntryActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * WeChat sign-in and binding: the test plays WeChat's app, reading the request the app sent it through
 * the WeChat SDK and answering the app's callback screen as WeChat does; WeChat's web API is the
 * stand-in WeChatApi.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    private ShopServer server;
    private MainActivity main;
    private Application app;

    @Before
    public void start() throws Exception {
        server = Device.server();
        main = Device.main();
        app = RuntimeEnvironment.getApplication();
        // WeChat's app as installed: its package, and the pay screen that its manifest names to the SDK
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Installing the package in the shadow package manager makes lookups for com.tencent.mm
        // find it.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void weChatLoginFromTheLoginScreenLogsIn() throws Exception {
        Device.click(main, R.id.my);
        // While logged out, tapping My shows a login prompt whose positive button opens the login
        // screen.
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        Device.click(login, R.id.wechat_login);
        // The request is rebuilt from the intent's extras; its state "login_req" marks a login,
        // while binding sends "binder_req".
        SendAuth.Req req = new SendAuth.Req(weChatRequest().getExtras());
        assertEquals("login_req", req.state);

        // The code comes from the server's WeChat authorization for this nickname and the state is
        // echoed back; the new user then carries that WeChat user's unionid and nickname.
        answer(WXEntryActivity.class, auth(server.weChat().authorize("微信甲"), req.state));
        Device.waitUntil(login::isFinishing);
        String uid = String.valueOf(SPUtil.get(app, "uid", ""));
        assertEquals(server.weChat().unionid("微信甲"), server.user(uid).get("unionid"));
        assertEquals("微信甲", server.user(uid).get("nickname"));
    }

    @Test
    public void bindingFromPersonalInfoShowsWeChatBound() throws Exception {
        server.addUser("13800000601", "pass601");
        Device.login(main, "13800000601", "pass601");
        Device.click(main, R.id.my);
        Device.click(main, R.id.fg_my_two_top);
        Activity personal = Device.next(main);
        assertTrue(personal instanceof PersonalMsgActivity);
        TextView bound = personal.findViewById(R.id.personal_msg_weChat_binder_txt);
        // Before binding, the label shows the not-bound text; the same view object is watched
        // until it changes after the answer.
        assertEquals("去绑定", bound.getText().toString());
        Device.click(personal, R.id.personal_msg_weChat_binder);
        SendAuth.Req req = new SendAuth.Req(weChatRequest().getExtras());
        assertEquals("binder_req", req.state);

        answer(WXEntryActivity.class, auth(server.weChat().authorize("微信乙"), req.state));
        Device.waitUntil(() -> "已绑定".equals(bound.getText().toString()));
        assertEquals(server.weChat().unionid("微信乙"), server.user(String.valueOf(SPUtil.get(app, "uid", ""))).get("unionid"));
    }

    @Test
    public void paidRechargeAnswerRefreshesTheUser() throws Exception {
        String uid = server.addUser("13800000602", "pass602");
        Device.login(main, "13800000602", "pass602");
        // The recharge dialog checks a payment password, so one is set first through the server's
        // own requests.
        setPayPassword("13800000602", "666666");
        Device.click(main, R.id.my);
        // The waiting-payment tip is captured now so its private msg can be checked once the user
        // is refreshed after payment.
        TipTextView waitPayment = main.findViewById(R.id.fg_my_wait_payment);
        Device.click(main, R.id.fg_my_two_balance);
        AlertDialog dialog = Device.alert();
        AuthCodeView captcha = dialog.findViewById(R.id.recharge_code_view);
        // The captcha view is drawn onto an off-screen 200 by 60 bitmap before its private
        // mAuthCodeStr is read and typed into the code box.
        captcha.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
        ((TextView) dialog.findViewById(R.id.recharge_money)).setText("10");
        ((TextView) dialog.findViewById(R.id.recharge_code)).setText(getField(captcha, "mAuthCodeStr").toString());
        ((TextView) dialog.findViewById(R.id.recharge_pwd)).setText("666666");
        dialog.findViewById(R.id.recharge_ok).performClick();
        // The pay request is started after the recharge is submitted, so the test waits until an
        // activity start is queued.
        Device.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        PayReq req = payRequest();
        // The preference wx_type holds "recharge" until the pay answer is handled, and is gone
        // afterwards.
        assertEquals("recharge", SPUtil.get(app, "wx_type", ""));

        // With an order on the server for this user, the refreshed waiting-payment tip is expected
        // to read "1".
        server.addOrder(uid, 1);
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK; // the stand-ins never pay: the test says it was paid
        paid.prepayId = req.prepayId;
        // The callback screen closes at once, so answer returns main, the screen under it.
        assertSame(main, answer(WXPayEntryActivity.class, paid));
        assertEquals("支付成功", Device.toast());
        assertFalse(SPUtil.contains(app, "wx_type"));
        Device.waitUntil(() -> "1".equals(getField(waitPayment, "msg")));
    }

    @Test
    public void unpaidOrderAnswerOpensTheOrderList() throws Exception {
        server.addUser("13800000603", "pass603");
        Device.login(main, "13800000603", "pass603");
        WebView page = main.findViewById(R.id.web);
        JsAndJavaInteractive bridge = (JsAndJavaInteractive) shadowOf(page).getJavascriptInterface("android");
        // The JSON is the pay order a page passes to the bridge; its prepayid comes back in the
        // PayReq read next.
        bridge.weChatPay("{\"appid\":\"YOUR_WECHAT_APP_ID\",\"partnerid\":\"1900000000\",\"prepayid\":\"wx201\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"S\"}");
        PayResp unpaid = new PayResp();
        unpaid.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        unpaid.prepayId = payRequest().prepayId;
        assertSame(main, answer(WXPayEntryActivity.class, unpaid));
        assertEquals("订单支付失败", Device.toast());
        // After a failed payment the app starts a web screen on the order list, started here to
        // check its class and url extra.
        Activity orders = Device.start(shadowOf(app).getNextStartedActivity());
        assertTrue(orders instanceof WebActivity);
        assertEquals("http://www.shop.example/wx_order/product_orderlist", orders.getIntent().getStringExtra("url"));
    }

    @Test
    public void shareAnswerEarnsTheRewardAndAFailedShareLeavesNonePending() throws Exception {
        String uid = server.addUser("13800000604", "pass604");
        Device.login(main, "13800000604", "pass604");
        // These preferences are what the share callback reads: with ERR_OK the server records
        // product "2" in the user's shared list.
        SPUtil.put(app, "has_after", 1);
        SPUtil.put(app, "productid", "2");
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        answer(WXEntryActivity.class, shared);
        Device.waitUntil(() -> Arrays.asList("2").equals(server.user(uid).get("shared")));

        // The same response is reused with a cancel code; a failed share removes both pending
        // preferences.
        shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(WXEntryActivity.class, shared);
        assertFalse(SPUtil.contains(app, "has_after"));
        assertFalse(SPUtil.contains(app, "productid"));
    }

    @Test
    public void refusedOrBadSignInLeavesTheLoginScreen() throws Exception {
        Device.click(main, R.id.my);
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        Device.click(login, R.id.wechat_login);
        // The outgoing login request is only consumed, so that answer takes its own callback
        // intent from the queue.
        weChatRequest();
        SendAuth.Resp denied = auth(null, "login_req");
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // A denied answer closes the callback screen and leaves the login screen on top,
        // unchanged.
        assertSame(login, answer(WXEntryActivity.class, denied));

        answer(WXEntryActivity.class, auth("c0de", "login_req")); // a code WeChat never gave
        Device.waitUntil(() -> "微信授权失败".equals(Device.toast()));
        // Three seconds of idle show the failed code neither closes the login screen nor stores a
        // uid.
        Device.idle(3000);
        assertFalse(login.isFinishing());
        assertFalse(SPUtil.contains(app, "uid"));
    }

    /** The intent the app sent to WeChat's app last. */
    private Intent weChatRequest() {
        // getNextStartedActivity removes the intent, so the next call returns a later start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    /** Sets the logged-in user's payment password through the shop server's own requests (sendsms, updpaypwd). */
    private void setPayPassword(String tel, String pwd) throws Exception {
        // The stored uid and token are appended to each form so the server acts for the logged-in
        // user.
        String user = "&uid=" + SPUtil.get(app, "uid", "") + "&token=" + SPUtil.get(app, "token", "");
        JsonObject sent = new Gson().fromJson(post("sendsms", "mobile=" + tel + "&sms_icon=setpaypwd" + user), JsonObject.class);
        // The icon from the sendsms answer goes back with the SMS code the server issued for this
        // phone number.
        String icon = sent.getAsJsonObject("data").get("icon").getAsString();
        post("updpaypwd", "pwd=" + pwd + "&pwd1=" + pwd + "&yzm=" + server.smsCode(tel) + "&icon=" + icon + user);
    }

    private static String post(String method, String form) throws Exception {
        // HttpURLConnection sends a POST once output is enabled and written; the form is not
        // URL-encoded, so the values passed must need no escaping.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://www.shop.example/api/app/" + method).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private PayReq payRequest() {
        PayReq req = new PayReq();
        // fromBundle reads the pay fields from the extras of the request the app sent.
        req.fromBundle(weChatRequest().getExtras());
        return req;
    }

    private static SendAuth.Resp auth(String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // Every response starts as success; callers change errCode to test refusal.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = state;
        return resp;
    }

    /**
     * WeChat's app answers: opens the app's callback screen with the answer, through the SDK's own channel;
     * returns the screen on top then (the one under the callback screen when that closed at once).
     */
    private Activity answer(Class<? extends Activity> screen, BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        // The response fields and the token key entry travel in one bundle on the args.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = screen.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.flags = MMessageActV2.Args.INVALID_FLAGS;
        args.bundle = bundle;
        // The wrapper reports WeChat's package name, so the message is sent as if from WeChat's
        // app.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // send must report success; the callback intent it started is then taken and started by
        // Device.start, whose result is the screen on top afterwards.
        assertTrue(MMessageActV2.send(weChat, args));
        return Device.start(shadowOf(app).getNextStartedActivity());
    }
}
