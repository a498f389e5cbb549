/*
 * Receives WeChat SDK callbacks: MyApp.api.handleIntent parses each incoming Intent and calls
 * onReq or onResp. A successful authorization becomes user details through two chained HTTP GETs.
 * The first trades the code for an access token and openid, and the second trades the token for
 * the profile. The result is posted on EventBus as a login, binding or registration message,
 * chosen by the request's state. Share results either post ShareMessage or clear the stored
 * share-reward keys.
 */
package com.tormerex.shop.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.model.msg.BindWeChatMessage;
import com.tormerex.shop.model.msg.LoginMessage;
import com.tormerex.shop.model.msg.RegisterMessage;
import com.tormerex.shop.model.msg.ShareMessage;
import com.tormerex.shop.net.conn.HttpUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信授权和分享的回调界面：授权的 code 经微信接口换成用户的 openid、unionid、昵称和头像，
 * 按请求时的 state 发给等待的界面；分享成功时发 ShareMessage
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    // 微信接口地址，系统属性 wechat.api 可改指别处（测试时指向本机的替身）
    private static final String API = System.getProperty("wechat.api", "https://api.weixin.qq.com/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returns false when the SDK does not recognize the Intent, and the screen
        // then closes because no callback will follow.
        if (!MyApp.api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when this screen is reused
        // for another callback.
        setIntent(intent);
        if (!MyApp.api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat into the app are not handled, and the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful authorization goes on to the HTTP chain. A cancelled or failed one is
        // not a share result either, so it falls through to finish.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // String.valueOf turns a null state into the text "null", which matches neither known
            // state and so leads to the registration branch.
            getAccessToken(auth.code, String.valueOf(auth.state));
            // There is no finish here: the screen stays open until the HTTP chain ends in finish
            // or fail.
            return;
        }
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                EventBus.getDefault().post(new ShareMessage());
            } else {
                // 与 QQ 分享失败、取消时一样，不留下待领的分享奖励
                SPUtil.remove(this, "has_after");
                SPUtil.remove(this, "productid");
            }
        }
        finish();
    }

    /**
     * First step of the chain: the one-time code is exchanged for an access token and the openid.
     */
    private void getAccessToken(String code, String state) {
        new HttpUtils() {
            @Override
            public void onSuccess(String result) {
                JsonObject token = new Gson().fromJson(result, JsonObject.class);
                // Both endpoints answer with JSON even on failure, and an errcode field marks the
                // failure. Routing it through onError sends both HTTP and API failures to fail.
                if (token.has("errcode")) {
                    onError(new Exception(result));
                    return;
                }
                // The openid from this token response is the one later messages carry; the
                // user-info response is not read for it.
                getUserInfo(token.get("access_token").getAsString(), token.get("openid").getAsString(), state);
            }

            @Override
            public void onError(Exception e) {
                fail();
            }
        }.doGet(this, API + "sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET
                + "&code=" + code + "&grant_type=authorization_code");
    }

    /**
     * Second step: fetches the profile for the token and openid, and reads only unionid, nickname
     * and headimgurl from it.
     */
    private void getUserInfo(String accessToken, String openid, String state) {
        new HttpUtils() {
            @Override
            public void onSuccess(String result) {
                JsonObject user = new Gson().fromJson(result, JsonObject.class);
                if (user.has("errcode")) {
                    onError(new Exception(result));
                    return;
                }
                String unionid = user.get("unionid").getAsString();
                String nickname = user.get("nickname").getAsString();
                String headimg = user.get("headimgurl").getAsString();
                // The screen that started the authorization set the state, and the state decides
                // which EventBus message the waiting screen receives.
                if ("login_req".equals(state)) {
                    EventBus.getDefault().post(new LoginMessage(openid, unionid, nickname, headimg));
                } else if ("binder_req".equals(state)) {
                    // Binding needs only the two ids, not the nickname or head image.
                    EventBus.getDefault().post(new BindWeChatMessage(openid, unionid));
                } else {
                    // 登录页和个人信息页之外（注册页）发起的授权
                    EventBus.getDefault().post(new RegisterMessage(openid, unionid, nickname, headimg));
                }
                finish();
            }

            @Override
            public void onError(Exception e) {
                fail();
            }
        }.doGet(this, API + "sns/userinfo?access_token=" + accessToken + "&openid=" + openid);
    }

    /**
     * Both HTTP steps end here on any failure: a toast is shown and the screen closes. No EventBus
     * message is posted, so the screen that asked gets nothing.
     */
    private void fail() {
        ToastUtil.showDefaultToast(this, "微信授权失败");
        finish();
    }
}
