/*
 * Bridges a WebView's JavaScript to native app actions: each @JavascriptInterface method is a call
 * the page can make, for login prompts, closing screens, sharing, paying, QR scanning and caching
 * a location string. The only shared state is the Activity given to the constructor, which every
 * method uses for dialogs, intents, permission requests and preferences. The sharing calls ask for
 * storage permission, show a chooser dialog, and then either load images with Glide on the UI
 * thread or hand the page's data straight to the share helpers. Location is kept as an opaque
 * string in preferences: saveLocationApp writes it and getLocationApp reads it.
 */
package com.tormerex.shop.ui.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.tormerex.shop.common.alipay.ALiUtil;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.util.DataCleanManager;
import com.tormerex.shop.common.util.FileUtil;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.RootUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.StringsUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.share.ShareUtil;
import com.tormerex.shop.common.util.share.WeChatUtil;
import com.tormerex.shop.model.entity.ShareEntityJS;
import com.tormerex.shop.model.entity.ShareUrlEntityJS;
import com.tormerex.shop.model.msg.MainMessage;
import com.tormerex.shop.model.param.APPFilePath;
import com.tormerex.shop.net.GlideDownLoadThread;
import com.tormerex.shop.net.LoadDialog;
import com.tormerex.shop.ui.act.LoginActivity;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.ScannerActivity;
import com.tormerex.shop.ui.dialog.ShareDialog;
import com.tormerex.shop.ui.dialog.TipDialog;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.greenrobot.eventbus.EventBus;

public class JsAndJavaInteractive {

    /**
     * Host activity for every dialog, intent, permission request and preference access; it is set
     * once by the constructor.
     */
    private Activity activity;

    public JsAndJavaInteractive(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks the user to log in. Confirming opens LoginActivity with the extra "back" set to true,
     * and cancelling only logs. qrcode builds the same dialog when no token is stored.
     */
    @JavascriptInterface
    public void toLoginApp() {
        LogUtil.d("to_login");
        TipDialog.tipDialog("温馨提示", "您还未登录，请前往登录", activity, new TipDialog.OnButtonClickListener() {
            @Override
            public void clickConfirm() {
                LogUtil.d("确认");
                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                intent.putExtra("back",true);
                activity.startActivity(intent);
            }

            @Override
            public void clickCancel() {
                LogUtil.d("取消");
            }
        });
    }

    /**
     * Does nothing when the host is MainActivity, so the page cannot close the main screen this
     * way. Any other host is finished. When url is exactly "/wx_user/my", the "close_x_main" event
     * is posted first, so subscribers receive it before the finish. A null url only logs "null"
     * and still finishes.
     */
    @JavascriptInterface
    public void backApp(String url) {
        LogUtil.d(String.valueOf(url));
        if (!(activity instanceof MainActivity)) {
            if ("/wx_user/my".equals(url)) {
                LogUtil.d("发送关闭非主页");
                EventBus.getDefault().post("close_x_main");
            }
            activity.finish();
        }
    }

    /**
     * Posts two events in a fixed order: first the "close_x_main" string, then a MainMessage built
     * with 4. Default-bus subscribers receive them in that order.
     */
    @JavascriptInterface
    public void goToPersonal() {
        EventBus.getDefault().post("close_x_main");
        EventBus.getDefault().post(new MainMessage(4));
    }

    /**
     * Shows a progress dialog and loads the thumbnail as a Bitmap. Only when the bitmap arrives
     * are the link, title, description and bitmap passed to WeChatUtil.shareNetPage with the given
     * type. The chooser passes 0 for onWeChatTC and 1 for onWeChatTF. If the load fails, the
     * dialog closes and nothing is shared.
     */
    private void shareWebPage(ShareUrlEntityJS js,int type) {
        LoadDialog loadDialog = new LoadDialog(activity,false);
        loadDialog.showProgress("内容加载中...");
        // Glide's into() must be called on the main thread, and posting here keeps that true
        // whichever thread invokes the helper.
        activity.runOnUiThread(()-> {
                Glide.with(activity).load(js.getImgUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        loadDialog.dismissProgress();
                        WeChatUtil.shareNetPage(js.getLink(),js.getTitle(),js.getDesc(),resource,type);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        loadDialog.dismissProgress();
                    }
                });
            }
        );
    }

    /**
     * Follows the same flow as shareWebPage, but for a bare image: the loaded bitmap goes to
     * WeChatUtil.shareBitmapStyle with type 0 or 1 from the chooser. A failed load only closes the
     * progress dialog.
     */
    private void shareImage(String photoUrl,int type) {
        LoadDialog loadDialog = new LoadDialog(activity,false);
        loadDialog.showProgress("内容加载中...");
        activity.runOnUiThread(()-> {
                    Glide.with(activity).load(photoUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            loadDialog.dismissProgress();
                            WeChatUtil.shareBitmapStyle(resource,type);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            loadDialog.dismissProgress();
                        }
                    });
                }
        );
    }

    /**
     * photoUrl is appended directly to the site's base address, so it is expected to start with
     * "/". Storage permission is requested first, and a denial shows only a toast with no chooser.
     * The two WeChat options reuse shareImage. The QQ option is built inline because it writes the
     * bitmap to storage instead of passing it on.
     */
    @JavascriptInterface
    public void sharePhoto(String photoUrl) {
        LogUtil.e(photoUrl);
        RxPermissions.getInstance(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if(granted) {
                        ShareDialog.share(activity, new ShareDialog.ShareListener() {
                            @Override
                            public void onWeChatTC() {
                                shareImage("http://www.shop.example"+photoUrl,0);
                            }

                            @Override
                            public void onWeChatTF() {
                                shareImage("http://www.shop.example"+photoUrl,1);
                            }

                            @Override
                            public void onQQTF() {
                                LoadDialog loadDialog = new LoadDialog(activity,false);
                                loadDialog.showProgress("内容加载中...");
                                activity.runOnUiThread(()-> {
                                    Glide.with(activity).load("http://www.shop.example"+photoUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            loadDialog.dismissProgress();
                                            // The share folder is cleared first, then the bitmap
                                            // is written under a millisecond-timestamp name such
                                            // as 1700000000000.png. qqShare receives only the
                                            // activity, so it is never told which file was
                                            // written.
                                            DataCleanManager.deleteFolderFile(APPFilePath.PHOTO_SHARE_PATH,true);
                                            FileUtil.saveImageToGallery(resource,APPFilePath.PHOTO_SHARE_PATH,System.currentTimeMillis()+".png");
                                            ShareUtil.qqShare(activity);
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            super.onLoadFailed(e, errorDrawable);
                                            loadDialog.dismissProgress();
                                        }
                                    });
                                });
                            }
                        });
                    }else {
                        ToastUtil.showDefaultToast(activity,"需要申请内存使用权限");
                    }
                });
    }

    /**
     * jsonStr is parsed before the permission request, so malformed JSON throws here and no prompt
     * appears. After storage permission is granted, the chooser routes both WeChat options to
     * shareWebPage. The QQ option goes to the four-argument shareToQQ, which takes the image URL,
     * link, title and description directly from the JSON, with no Glide load.
     */
    @JavascriptInterface
    public void shareUrlApp(String jsonStr){
        LogUtil.j(String.valueOf(jsonStr));
        ShareUrlEntityJS js = new Gson().fromJson(jsonStr,ShareUrlEntityJS.class);
        RxPermissions.getInstance(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
            if(granted) {
                ShareDialog.share(activity, new ShareDialog.ShareListener() {
                    @Override
                    public void onWeChatTC() {
                        shareWebPage(js,0);
                    }

                    @Override
                    public void onWeChatTF() {
                        shareWebPage(js,1);
                    }

                    @Override
                    public void onQQTF() {
                        shareToQQ(js.getImgUrl(),js.getLink(),js.getTitle(),js.getDesc());
                    }
                });
            }else {
                ToastUtil.showDefaultToast(activity,"需要申请内存使用权限");
            }
        });
    }


    /**
     * The JSON supplies image paths, text content, a hasAfter flag and a product id. Once storage
     * permission is granted, a progress dialog shows while GlideDownLoadThread works. The thread
     * reports through onOverListener with bitmaps, or through onWordListener with text only, and
     * closeDialog hides the progress. Either result path opens a chooser and then saves has_after
     * and productid to preferences, so those keys always reflect the most recent call.
     */
    @JavascriptInterface
    public void shareApp(String jsonStr) {
        LogUtil.j(String.valueOf(jsonStr));
        ShareEntityJS js = new Gson().fromJson(jsonStr, ShareEntityJS.class);
        RxPermissions.getInstance(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if(granted) {
                        LoadDialog loadDialog = new LoadDialog(activity,false);
                        loadDialog.showProgress("载入中...");
                        GlideDownLoadThread gdt = new GlideDownLoadThread(activity,js.getImgs(),js.getContent(),js.getHasAfter());
                        gdt.setLoadOverListener(new GlideDownLoadThread.LoadOverListener() {
                            @Override
                            public void onOverListener(Bitmap[] bitmaps,String str,boolean hasAfter) {
                                ShareDialog.share(activity, new ShareDialog.ShareListener() {
                                    @Override
                                    public void onWeChatTC() {
                                        // Each option in this chooser copies str first. When
                                        // hasAfter is false, ShareUtil's helpers do the sharing.
                                        // When it is true, only the first bitmap is sent, so
                                        // bitmaps must hold at least one entry.
                                        StringsUtil.copyStr(activity,str);
                                        if(!hasAfter) {
                                            ShareUtil.sharePictrueAndTextToFriends(activity,str);
                                        }else {
                                            WeChatUtil.shareBitmapStyle(bitmaps[0],0);
                                        }
                                    }

                                    @Override
                                    public void onWeChatTF() {
                                        StringsUtil.copyStr(activity,str);
                                        if(!hasAfter) {
                                            ShareUtil.shareToFriend(activity);
                                        }else {
                                            WeChatUtil.shareBitmapStyle(bitmaps[0],1);
                                        }
                                    }

                                    @Override
                                    public void onQQTF() {
                                        StringsUtil.copyStr(activity,str);
                                        if(!hasAfter) {
                                            ShareUtil.qqShare(activity);
                                        }else {
                                            // For QQ with hasAfter set, the image is the first
                                            // path under the site root. The link is the text
                                            // between the first "{" and the first "}" of content,
                                            // so "buy {abc123} now" gives "abc123". With no "{"
                                            // the slice starts at 0. content must contain a "}" at
                                            // or after that start, or substring throws. The
                                            // two-argument shareToQQ supplies a fixed title and
                                            // summary.
                                            shareToQQ("http://www.shop.example/"+js.getImgs().get(0),js.getContent().substring(js.getContent().indexOf("{")+1,js.getContent().indexOf("}")));
                                        }
                                    }
                                });
                                // These writes run as soon as the chooser is shown, whichever
                                // option the user later picks and even if none is picked.
                                SPUtil.put(activity,"has_after",js.getHasAfter());
                                SPUtil.put(activity,"productid",String.valueOf(js.getProductid()));
                            }

                            @Override
                            public void onWordListener(String str) {
                                ShareDialog.share(activity, new ShareDialog.ShareListener() {
                                    @Override
                                    public void onWeChatTC() {
                                        WeChatUtil.shareTextStyle(str,SendMessageToWX.Req.WXSceneTimeline);
                                    }

                                    @Override
                                    public void onWeChatTF() {
                                        WeChatUtil.shareTextStyle(str,SendMessageToWX.Req.WXSceneSession);
                                    }

                                    @Override
                                    public void onQQTF() {
                                        ToastUtil.showDefaultToast(activity,"请选择图片进行分享");
                                    }
                                });
                                SPUtil.put(activity,"has_after",js.getHasAfter());
                                SPUtil.put(activity,"productid",String.valueOf(js.getProductid()));
                            }

                            @Override
                            public void closeDialog() {
                                loadDialog.dismissProgress();
                            }
                        });
                        gdt.start();
                    }else {
                        ToastUtil.showDefaultToast(activity,"需要申请内存使用权限");
                    }
                });
    }

    /**
     * Passes the page's payment string unchanged to WeChatUtil. Nothing is returned to JavaScript.
     */
    @JavascriptInterface
    public void weChatPay(String payInfo) {
        LogUtil.d(payInfo);
        WeChatUtil.sendPay(payInfo);
    }

    /**
     * A new ALiUtil is created on each call with the activity and 0, and payInfo is passed through
     * as given. Nothing is returned to JavaScript.
     */
    @JavascriptInterface
    public void aliPay(String payInfo) {
        LogUtil.d(payInfo);
        new ALiUtil(activity,0).sendPay(payInfo);
    }

    /**
     * Login is judged only by whether the stored "token" string is empty. When a token exists,
     * camera permission is requested. The scanner opens only if permission is granted and
     * RootUtil.cameraIsCanUse() returns true. Failing either check leads to openSetting.
     */
    @JavascriptInterface
    public void qrcode(){
        if(TextUtils.isEmpty(String.valueOf(SPUtil.get(activity,"token","")))){
            TipDialog.tipDialog("温馨提示", "您还未登录，请前往登录", activity, new TipDialog.OnButtonClickListener() {
                @Override
                public void clickConfirm() {
                    LogUtil.d("确认");
                    Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                    intent.putExtra("back",true);
                    activity.startActivity(intent);
                }

                @Override
                public void clickCancel() {
                    LogUtil.d("取消");
                }
            });
        }else {
            RxPermissions.getInstance(activity).request(Manifest.permission.CAMERA)//权限申请
                    .subscribe(isGranted -> {
                        if (isGranted) {
                            if(RootUtil.cameraIsCanUse()){
                                activity.startActivity(new Intent(activity.getApplicationContext(), ScannerActivity.class));
                            }else {
                                openSetting();
                            }
                        } else {
                            openSetting();
                        }
                    });
        }
    }

    /**
     * Returns the cached string immediately. The permission request completes asynchronously, so
     * the returned value never waits for it and is "" until saveLocationApp has stored something.
     * A denial only shows a toast.
     */
    @JavascriptInterface
    public String getLocationApp(){
        LogUtil.e("=====","--------");
        RxPermissions.getInstance(activity).request(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(granted -> {
                    if(!granted){
                        ToastUtil.showDefaultToast(activity,"请打开定位权限");
                    }
                });
        return String.valueOf(SPUtil.get(activity,"cache_location",""));
    }

    /**
     * Overwrites the single "cache_location" entry with args as given, and getLocationApp returns
     * this value to the page.
     */
    @JavascriptInterface
    public void saveLocationApp(String args){
        LogUtil.e("=====",String.valueOf(args));
        SPUtil.put(activity,"cache_location",args);

    }

    /**
     * Offers to open this app's system details screen, where the camera permission can be changed.
     * The "package" URI built from the activity's package name tells that settings action which
     * app to show. Cancelling only dismisses the dialog.
     */
    private void openSetting() {
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("当前App需要申请相机权限,需要打开设置页面么?")
                .setPositiveButton("确认", (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Two-argument form used by shareApp: the title and summary are fixed strings, and only the
     * image URL and target link vary. The share goes through the app-wide Tencent instance and
     * listener held in MyApp.
     */
    private void shareToQQ(String urlImage, String url) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, "好物小店");
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, "打开链接查看商品内容");
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, urlImage);
        MyApp.sTencent.shareToQQ(activity, params, MyApp.sIUiListener);
    }

    /**
     * Four-argument form used by shareUrlApp: the title and summary come from the page's JSON.
     * Apart from that it matches the two-argument form, with the same share type and the same
     * MyApp instance and listener.
     */
    private void shareToQQ(String urlImage, String url,String title,String cont) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, cont);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, urlImage);
        MyApp.sTencent.shareToQQ(activity, params, MyApp.sIUiListener);
    }
}
