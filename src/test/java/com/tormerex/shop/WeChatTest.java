package com.tormerex.shop;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.personal.PersonalMsgActivity;
import com.tormerex.shop.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void weChatLoginFromTheLoginScreenLogsIn() throws Exception {
        Device.click(main, R.id.my);
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        Device.click(login, R.id.wechat_login);
        SendAuth.Req req = new SendAuth.Req(weChatRequest().getExtras());
        assertEquals("login_req", req.state);

        Activity callback = answer(WXEntryActivity.class, auth(server.weChat().authorize("微信甲"), req.state));
        Device.waitUntil(login::isFinishing);
        assertTrue(callback.isFinishing());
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
        assertEquals("去绑定", bound.getText().toString());
        Device.click(personal, R.id.personal_msg_weChat_binder);
        SendAuth.Req req = new SendAuth.Req(weChatRequest().getExtras());
        assertEquals("binder_req", req.state);

        answer(WXEntryActivity.class, auth(server.weChat().authorize("微信乙"), req.state));
        Device.waitUntil(() -> "已绑定".equals(bound.getText().toString()));
        assertEquals(server.weChat().unionid("微信乙"), server.user(String.valueOf(SPUtil.get(app, "uid", ""))).get("unionid"));
    }

    /** The intent the app sent to WeChat's app last. */
    private Intent weChatRequest() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    private static SendAuth.Resp auth(String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = state;
        return resp;
    }

    /** WeChat's app answers: opens the app's callback screen with the answer, through the SDK's own channel. */
    private Activity answer(Class<? extends Activity> screen, BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = screen.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.flags = MMessageActV2.Args.INVALID_FLAGS;
        args.bundle = bundle;
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(weChat, args));
        return Device.start(shadowOf(app).getNextStartedActivity());
    }
}
