/*
 * Calls JsAndJavaInteractive methods directly, as shop pages call the object registered as android
 * on each WebView, and checks how the app responds. The tests cover login and permission prompts,
 * page stacking and closing, payment results and share routing. The helpers reach into Robolectric
 * shadows. bridge finds the registered interface, open follows a link through the WebViewClient,
 * answer replies to the last permission request, install registers a package, share taps a
 * share-sheet target, and started drains started Intents until one for a given package appears.
 */
package com.tormerex.shop;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.model.msg.ShareMessage;
import com.tormerex.shop.model.param.APPFilePath;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.LoginActivity;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.ScannerActivity;
import com.tormerex.shop.ui.act.WebActivity;
import com.tormerex.shop.ui.fg.WebFragment;
import com.tormerex.shop.ui.javascript.JsAndJavaInteractive;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JavaScript bridge, called as the shop's pages call it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Prefix for the page URLs handed to open and to the bridge methods.
     */
    private static final String SHOP = "http://www.shop.example/";
    /**
     * Extra in which the WeChat SDK puts the share scene. The asserts expect 0 for a chat and 1
     * for moments.
     */
    private static final String SCENE = "_wxapi_sendmessagetowx_req_scene";

    private ShopServer server;
    private MainActivity main;
    private JsAndJavaInteractive home;

    @Before
    public void start() throws Exception {
        server = Device.server();
        main = Device.main();
        // The bridge of the home page fragment on the main screen.
        home = bridge(main, "indexFragment");
    }

    @Test
    public void qrcodeAsksToLogInThenForTheCameraThenScans() throws Exception {
        server.addUser("13800000061", "pass61");
        // Scanning needs a login first, and the prompt's positive button leads to LoginActivity.
        home.qrcode();
        assertEquals("您还未登录，请前往登录", Device.message(Device.alert()));
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        assertTrue(login instanceof LoginActivity);
        ((TextView) login.findViewById(R.id.input_phone_number)).setText("13800000061");
        ((TextView) login.findViewById(R.id.login_input_password)).setText("pass61");
        Device.click(login, R.id.commit_button);
        Device.waitUntil(login::isFinishing);

        // Once logged in, the same call asks for the camera, and granting it opens
        // ScannerActivity.
        home.qrcode();
        answer(main, true);
        assertTrue(Device.next(main) instanceof ScannerActivity);
    }

    @Test
    public void refusedPermissionsOfferSettingsOrToastAndTheLocationIsCached() throws Exception {
        server.addUser("13800000062", "pass62");
        Device.login(main, "13800000062", "pass62");
        home.qrcode();
        // Refusing the camera brings up a dialog whose positive button opens this app's details
        // page in system settings.
        answer(main, false);
        assertEquals("当前App需要申请相机权限,需要打开设置页面么?", Device.message(Device.alert()));
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tormerex.shop", settings.getDataString());

        // With no saved location, the value reads as empty text.
        assertEquals("", home.getLocationApp());
        // This next refusal ends in a toast rather than a settings dialog.
        answer(main, false);
        assertEquals("请打开定位权限", Device.toast());
        // A saved value is returned unchanged by getLocationApp.
        home.saveLocationApp("{\"city\":\"杭州\"}");
        assertEquals("{\"city\":\"杭州\"}", home.getLocationApp());
    }

    @Test
    public void backAppAndGoToPersonalCloseThePagesTheyShould() throws Exception {
        server.addUser("13800000063", "pass63");
        Device.login(main, "13800000063", "pass63");
        // a is opened from the home page and b from a, so two WebActivity screens stand above
        // main.
        WebActivity a = open(main, "indexFragment", SHOP + "wx_product/detail?id=1");
        WebActivity b = open(a, "webFragment", SHOP + "wx_product/detail?id=2");
        // backApp with a list path closes only the screen that calls it.
        bridge(b, "webFragment").backApp("/wx_product/list");
        Device.idle(0);
        assertTrue(b.isFinishing());
        assertFalse(a.isFinishing());

        b = open(a, "webFragment", SHOP + "wx_product/detail?id=3");
        // With the personal page path, backApp closes every WebActivity above main. Called from
        // main's own page, it leaves main open.
        bridge(b, "webFragment").backApp("/wx_user/my");
        Device.idle(0);
        assertTrue(a.isFinishing() && b.isFinishing());
        home.backApp("/wx_user/my");
        Device.idle(0);
        assertFalse(main.isFinishing());

        a = open(main, "indexFragment", SHOP + "wx_product/detail?id=1");
        // goToPersonal closes the page and checks the my tab on main.
        bridge(a, "webFragment").goToPersonal();
        Device.idle(0);
        assertTrue(a.isFinishing());
        assertTrue(((RadioButton) main.findViewById(R.id.my)).isChecked());
    }

    @Test
    public void weChatPayNeedsWeChatAndAlipayStaysUnpaid() throws Exception {
        WebActivity order = open(main, "indexFragment", SHOP + "wx_order/pay?id=1");
        JsAndJavaInteractive page = bridge(order, "webFragment");
        // WeChat is not installed at this point, so the payment stops at a toast.
        page.weChatPay("{\"appid\":\"YOUR_WECHAT_APP_ID\",\"prepayid\":\"wx201\"}");
        Device.idle(0);
        assertEquals("您尚未安装微信", Device.toast());

        // The Alipay order stays unpaid here. As with a failed WeChat order payment, the page
        // closes and the plain order list opens.
        page.aliPay("app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%221%22%7D&sign=s");
        Device.waitUntil(() -> "订单支付失败".equals(Device.toast()));
        assertTrue(order.isFinishing());
        Intent orders = shadowOf(order).getNextStartedActivity();
        assertEquals(SHOP + "wx_order/product_orderlist", orders.getStringExtra("url"));
    }

    @Test
    public void sharePhotoAndPageGoToWeChatOrQQWhenInstalled() throws Exception {
        // Sharing a photo first asks for a permission. Before any share app is installed, the
        // sheet reports each missing app with a toast.
        home.sharePhoto("/images/product/1.png");
        answer(main, true);
        share(R.id.share_wechat_friend);
        assertEquals("没有安装微信", Device.toast());
        home.sharePhoto("/images/product/1.png");
        share(R.id.share_qq);
        assertEquals("没有安装QQ", Device.toast());

        // With both packages installed, WeChat moments gets an image object with scene 1, and QQ
        // gets a content URI from the app's FileProvider under shop/share.
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        home.sharePhoto("/images/product/1.png");
        share(R.id.share_wechat_circle);
        Intent wx = started("com.tencent.mm");
        assertEquals(1, wx.getIntExtra(SCENE, -1));
        assertEquals("com.tencent.mm.sdk.openapi.WXImageObject", wx.getStringExtra("_wxobject_identifier_"));
        home.sharePhoto("/images/product/1.png");
        share(R.id.share_qq);
        Uri image = started("com.tencent.mobileqq").getParcelableExtra(Intent.EXTRA_STREAM);
        // replaceAll drops the last path segment, the generated file name, so only the folder part
        // is compared.
        assertEquals("content://com.tormerex.shop.fileprovider/shop/share/", image.toString().replaceAll("[^/]*$", ""));
        assertEquals("分享成功", Device.toast());

        // A page share sends WeChat chat scene 0 with the title.
        home.shareUrlApp("{\"imgUrl\":\"" + SHOP + "images/product/2.png\",\"link\":\"" + SHOP
                + "wx_product/detail?id=2\",\"title\":\"绿茶\",\"desc\":\"新茶上市\"}");
        share(R.id.share_wechat_friend);
        wx = started("com.tencent.mm");
        assertEquals(0, wx.getIntExtra(SCENE, -1));
        assertEquals("绿茶", wx.getStringExtra("_wxobject_title"));
        // The QQ share is checked with an imgUrl that is not a URL, and its text still carries the
        // link.
        home.shareUrlApp("{\"imgUrl\":\"x\",\"link\":\"" + SHOP + "wx_product/detail?id=2\",\"title\":\"绿茶\",\"desc\":\"新茶上市\"}");
        share(R.id.share_qq);
        assertTrue(started("com.tencent.mobileqq").getStringExtra(Intent.EXTRA_TEXT).contains(SHOP + "wx_product/detail?id=2"));
    }

    @Test
    public void shareAppDownloadsTheImagesWithTheQrCodeAndKeepsTheShareEarn() throws Exception {
        server.addUser("13800000065", "pass65");
        Device.login(main, "13800000065", "pass65");
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        // The text ends with a braced page link. It reaches moments as Kdescription and the
        // clipboard unchanged.
        String text = "好物推荐 {" + SHOP + "wx_product/detail?id=1}";
        home.shareApp("{\"imgs\":[\"images/product/1.png\",\"images/product/2.png\"],\"content\":\"" + text
                + "\",\"hasAfter\":0,\"productid\":\"1\"}");
        answer(main, true);
        share(R.id.share_wechat_circle);
        Intent moments = started("com.tencent.mm");
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", moments.getComponent().getClassName());
        assertEquals(text, moments.getStringExtra("Kdescription"));
        ArrayList<Uri> images = moments.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two listed images give three URIs. In sorted order the first file name starts with 0,
        // and the first URI points to that file.
        assertEquals(3, images.size());
        String[] files = new File(APPFilePath.PHOTO_SHARE_PATH).list();
        Arrays.sort(files);
        assertTrue(files[0].startsWith("0") && images.get(0).toString().endsWith(files[0]));
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // hasAfter 0 is stored under has_after.
        assertEquals(0, SPUtil.get(main, "has_after", -1));

        // A second share, with hasAfter 1, goes to a chat and stores productid. Posting
        // ShareMessage, as WXEntryActivity does on success, then shows the points toast.
        home.shareApp("{\"imgs\":[\"images/product/2.png\"],\"content\":\"" + text + "\",\"hasAfter\":1,\"productid\":\"2\"}");
        share(R.id.share_wechat_friend);
        assertEquals(0, started("com.tencent.mm").getIntExtra(SCENE, -1));
        assertEquals("2", SPUtil.get(main, "productid", ""));
        EventBus.getDefault().post(new ShareMessage());
        Device.waitUntil(() -> "分享成功，积分+5".equals(Device.toast()));

        // With no images, moments gets a text object that carries the content as its description.
        home.shareApp("{\"imgs\":[],\"content\":\"只有文字\",\"hasAfter\":0,\"productid\":\"3\"}");
        share(R.id.share_wechat_circle);
        Intent words = started("com.tencent.mm");
        assertEquals(1, words.getIntExtra(SCENE, -1));
        assertEquals("只有文字", words.getStringExtra("_wxobject_description"));
    }

    /**
     * Reads the object registered under the name android on the fragment's WebView.
     */
    private static JsAndJavaInteractive bridge(FragmentActivity activity, String tag) {
        WebFragment page = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (JsAndJavaInteractive) shadowOf(page.getWebView()).getJavascriptInterface("android");
    }

    /** The page of the given screen follows a link to another shop page. */
    private static WebActivity open(FragmentActivity activity, String tag, String url) throws Exception {
        WebFragment page = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Feeds the URL to the page's WebViewClient as a followed link; the next started screen is
        // expected to be a WebActivity.
        shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(), url);
        return (WebActivity) Device.next(activity);
    }

    /** The user answers the system's permission question that the screen asked last. */
    private static void answer(Activity activity, boolean allow) {
        Device.idle(0);
        // Takes the most recent request, so each request must be answered before the screen makes
        // another.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting also updates the application's permission state, so later permission checks
            // in the app see the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // Delivers the result with the same request code the screen used.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        Device.idle(0);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package in the shadow PackageManager, so the app's installed checks find
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Taps a target of the share sheet once it shows. */
    private static void share(int target) throws InterruptedException {
        // The sheet appears asynchronously, so this waits until the latest dialog has the target
        // view.
        Device.waitUntil(() -> Device.alert() != null && Device.alert().findViewById(target) != null);
        Device.alert().findViewById(target).performClick();
        Device.idle(0);
    }

    /** The next screen that the app opened in the given package, once it has. */
    private static Intent started(String packageName) throws InterruptedException {
        Intent[] found = new Intent[1];
        Device.waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Drains started Intents in order until one matches, and the Intents for other
            // packages are consumed along the way.
            for (; next != null && found[0] == null; next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                // An explicit component names its package; otherwise the Intent's package field is
                // used.
                String pkg = next.getComponent() != null ? next.getComponent().getPackageName() : next.getPackage();
                if (packageName.equals(pkg)) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
