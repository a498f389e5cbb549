/*
 * Builds WeChat SDK requests for authorization, payment and message sharing, and sends each one
 * through the shared MyApp.api instance. Results arrive later through WeChat's callback screens,
 * not as return values. Each share method wraps its content in a WXMediaMessage, adds a thumbnail
 * from thumb when it has an image, and hands the message to send, which sets a transaction id and
 * the target scene.
 */
package com.tormerex.shop.common.util.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.ToastUtil;

/**
 * 微信登录授权、分享和支付，结果由微信回调界面处理
 */
public class WeChatUtil {

    //缩略图边长，微信要求缩略图不超过32K
    private static final int THUMB_SIZE = 150;

    /**
     * 微信授权，state 原样回到回调界面，用来区分登录(login_req)和绑定(binder_req)
     */
    public static void sendAuthReq(Context context, String state) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        MyApp.api.sendReq(req);
    }

    /**
     * 微信支付
     *
     * @param payInfo 服务器返回的支付参数json：appid, partnerid, prepayid, package, noncestr, timestamp, sign
     */
    public static void sendPay(String payInfo) {
        // 网页调用时不在主线程，提示需切回主线程
        if (!MyApp.api.isWXAppInstalled()) {
            new Handler(Looper.getMainLooper()).post(() -> ToastUtil.showDefaultToast(MyApp.context, "您尚未安装微信"));
            return;
        }
        // All seven keys must be present: JsonObject.get returns null for a missing key, and
        // getAsString on that null throws.
        JsonObject json = new Gson().fromJson(payInfo, JsonObject.class);
        PayReq req = new PayReq();
        req.appId = json.get("appid").getAsString();
        req.partnerId = json.get("partnerid").getAsString();
        req.prepayId = json.get("prepayid").getAsString();
        req.packageValue = json.get("package").getAsString();
        req.nonceStr = json.get("noncestr").getAsString();
        req.timeStamp = json.get("timestamp").getAsString();
        req.sign = json.get("sign").getAsString();
        MyApp.api.sendReq(req);
    }

    /**
     * 分享网页
     *
     * @param type 0 朋友圈，1 好友
     */
    public static void shareNetPage(String url, String title, String desc, Bitmap bitmap, int type) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = desc;
        msg.setThumbImage(thumb(bitmap));
        // A type of 0 selects the timeline, and any other value selects the chat session.
        send("webpage", msg, type == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享图片
     *
     * @param type 0 朋友圈，1 好友
     */
    public static void shareBitmapStyle(Bitmap bitmap, int type) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        msg.setThumbImage(thumb(bitmap));
        send("img", msg, type == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享文字
     *
     * @param type 微信的场景值：0 好友，1 朋友圈
     */
    public static void shareTextStyle(String text, int type) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = text;
        // Here type is used directly as the scene constant, without the 0-to-timeline mapping the
        // two methods above apply.
        send("text", msg, type);
    }

    private static void send(String kind, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The content kind plus the current time in milliseconds gives each request a readable id,
        // for example "img" followed by the millisecond count.
        req.transaction = kind + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        MyApp.api.sendReq(req);
    }

    /**
     * 按比例缩小到边长不超过 THUMB_SIZE
     */
    private static Bitmap thumb(Bitmap bitmap) {
        // Scales by the longer side so that side becomes exactly THUMB_SIZE. A 600x300 bitmap
        // gives a scale of 0.25 and a 150x75 thumb, and a 100x50 bitmap is enlarged by 1.5 to the
        // same 150x75.
        float scale = (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
