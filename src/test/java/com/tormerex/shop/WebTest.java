/*
 * Robolectric tests that drive the app's WebFragment screens by calling the WebViewClient and
 * WebChromeClient installed on each WebView directly, standing in for the page's own link clicks,
 * titles, load errors and file inputs. Each test starts from the main activity and its fragment
 * tagged indexFragment, taken in start together with the ShopServer stub. The tests then check the
 * URL last loaded, the intents started and the views shown. The helpers follow, finished and
 * refresh wrap the common client calls; follow returns a screen only when the started intent names
 * WebActivity, so callers either cast its result or assert that it is null.
 */
package com.tormerex.shop;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.model.msg.PhotoMessage;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.LoginActivity;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.VideoActivity;
import com.tormerex.shop.ui.act.WebActivity;
import com.tormerex.shop.ui.fg.WebFragment;
import com.tormerex.shop.ui.javascript.JsAndJavaInteractive;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

/** Web pages: the page's part is played through the app's own WebViewClient and WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Links to this site are expected to gain "isapp=1&token=" plus the saved token, which stays
     * empty before any login.
     */
    private static final String SHOP = "http://www.shop.example/";

    private ShopServer server;
    private MainActivity main;
    private WebFragment home;

    /**
     * Runs before each test, so every test gets fresh server, main and home values.
     */
    @Before
    public void start() throws Exception {
        server = Device.server();
        main = Device.main();
        home = page(main, "indexFragment");
    }

    @Test
    public void ownPagesCarryTheTokenTheBridgeAndTheTitle() throws Exception {
        // No token is saved yet, so the query ends with an empty token value.
        assertEquals(SHOP + "weixin/index?isapp=1&token=", web(home).getLastLoadedUrl());
        assertTrue(web(home).getJavascriptInterface("android") instanceof JsAndJavaInteractive);

        WebActivity detail = (WebActivity) follow(main, home, SHOP + "wx_product/detail?id=1");
        WebFragment page = page(detail, "webFragment");
        // The detail URL already has a query ("?id=1"), so the app's parameters are appended with
        // '&' rather than '?'.
        assertEquals(SHOP + "wx_product/detail?id=1&isapp=1&token=", web(page).getLastLoadedUrl());
        finished(page);
        shadowOf(page.getWebView()).getWebChromeClient().onReceivedTitle(page.getWebView(), "商品详情");
        // The title passed to onReceivedTitle must appear in the hosting activity's toolbar_title
        // view.
        assertEquals("商品详情", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());

        // the page asks for a login; the login's CookieMessage reloads it with the new token
        server.addUser("13800000051", "pass51");
        // Called on the bridge the way the page's script would call it.
        bridge(page).toLoginApp();
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(detail);
        assertTrue(login instanceof LoginActivity);
        ((TextView) login.findViewById(R.id.input_phone_number)).setText("13800000051");
        ((TextView) login.findViewById(R.id.login_input_password)).setText("pass51");
        Device.click(login, R.id.commit_button);
        Device.waitUntil(login::isFinishing);
        // The token is read back under the key "token" with "" as default, so an empty string
        // means the login stored nothing.
        String token = String.valueOf(SPUtil.get(main, "token", ""));
        assertFalse(token.isEmpty());
        // The same page is reloaded with the new token appended in place of the empty one.
        assertEquals(SHOP + "wx_product/detail?id=1&isapp=1&token=" + token, web(page).getLastLoadedUrl());
    }

    @Test
    public void linksDialPlayReloadInPlaceOrOpenOtherSites() throws Exception {
        finished(home);
        // A tel: link starts a dial intent with no component, so follow returns null and no web
        // screen opens.
        assertNull(follow(main, home, "tel:4001234567"));
        // The dial intent is taken from the application's shadow, not from the activity's.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());

        // follow only peeks at the started intent, so it is still there to be taken from main's
        // shadow on the next line.
        follow(main, home, SHOP + "wx_find/play?url=video/course_2.mp4");
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The full play URL, query included, is handed to VideoActivity as the "videoUrl" extra.
        assertEquals(SHOP + "wx_find/play?url=video/course_2.mp4", video.getStringExtra("videoUrl"));

        assertNull(follow(main, home, SHOP + "wx_find/article?search=tea"));
        assertEquals(SHOP + "wx_find/article?search=tea&isapp=1&token=", web(home).getLastLoadedUrl());
        assertNull(follow(main, home, SHOP + "wapStore/index"));
        assertEquals(SHOP + "wapStore/index?isapp=1&token=", web(home).getLastLoadedUrl());
        // A URL that already carries isapp and a token (here "t1") is loaded unchanged, not given
        // a second, empty token.
        assertNull(follow(main, home, SHOP + "wx_find/video?search=x&isapp=1&token=t1"));
        assertEquals(SHOP + "wx_find/video?search=x&isapp=1&token=t1", web(home).getLastLoadedUrl());

        // from the find tab other sites open as given, without the bridge, and their links stay in place
        Device.click(main, R.id.find);
        WebFragment find = page(main, "findFragment");
        // Another site opens in a new WebActivity exactly as given: no app parameters and no
        // "android" bridge.
        WebActivity other = (WebActivity) follow(main, find, "http://news.example/a");
        WebFragment otherPage = page(other, "webFragment");
        assertEquals("http://news.example/a", web(otherPage).getLastLoadedUrl());
        assertNull(web(otherPage).getJavascriptInterface("android"));
        // Links inside the other site load in the same WebView and still get no bridge.
        assertNull(follow(other, otherPage, "http://news.example/b?x=1"));
        assertEquals("http://news.example/b?x=1", web(otherPage).getLastLoadedUrl());
        assertNull(web(otherPage).getJavascriptInterface("android"));

        // back on the order list closes the other screens but not the main one
        WebActivity orders = (WebActivity) follow(other, otherPage, SHOP + "wx_order/product_orderlist");
        assertTrue(web(page(orders, "webFragment")).getJavascriptInterface("android") instanceof JsAndJavaInteractive);
        orders.onBackPressed();
        // idle(0) runs the work queued by the back press before the finishing states are checked.
        Device.idle(0);
        assertTrue(other.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void errorServerErrorAndTimeOutViewsGiveWayToRefresh() throws Exception {
        WebActivity detail = (WebActivity) follow(main, home, SHOP + "wx_product/detail?id=2");
        WebFragment page = page(detail, "webFragment");
        WebView view = page.getWebView();
        TextView title = detail.findViewById(R.id.toolbar_title);

        // Sets the private timeout through reflection to a small value so the time-out view
        // appears quickly.
        setField(page, "mOverTime", 30);
        // onPageStarted with no matching onPageFinished lets the timeout expire.
        web(page).getWebViewClient().onPageStarted(view, web(page).getLastLoadedUrl(), null);
        View outTime = detail.findViewById(R.id.web_out_time);
        Device.waitUntil(() -> outTime.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(detail.getString(R.string.app_name), title.getText().toString());
        // refresh first feeds onPageFinished, then the pull listener, and the time-out view must
        // give way to the WebView.
        refresh(page);
        assertEquals(View.GONE, outTime.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());

        View error = detail.findViewById(R.id.error_404);
        // An error for an image that is not the main frame leaves the error view hidden.
        web(page).getWebViewClient().onReceivedError(view, request("http://www.shop.example/img/a.png", false), failure());
        assertEquals(View.GONE, error.getVisibility());
        // Only a main-frame error shows error_404 and replaces the title with the network hint.
        web(page).getWebViewClient().onReceivedError(view, request(web(page).getLastLoadedUrl(), true), failure());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("请检查网络是否正常连接", title.getText().toString());
        refresh(page);
        assertEquals(View.GONE, error.getVisibility());

        // Navigating to the site's Error/index page shows the server-error background and hides
        // the WebView.
        follow(detail, page, SHOP + "Error/index");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.error_bg_404).getVisibility());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void fileChooserHandsThePhotoToThePageOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri> chosen = new ArrayList<>();
        web(home).getWebChromeClient().onShowFileChooser(home.getWebView(),
                uris -> Collections.addAll(chosen, uris), null);
        Device.idle(0);
        ListView items = Device.alert().getListView();
        // Item 0 of the chooser dialog starts the camera capture for a result.
        items.performItemClick(null, 0, 0);
        Device.idle(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The photo's target Uri is read from the capture intent's "output" extra.
        Uri photo = camera.getParcelableExtra("output");
        // The result comes back with null data, so the page can only receive the Uri that was put
        // in the intent's "output" extra.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Device.idle(0);
        assertEquals(Collections.singletonList(photo), chosen);

        // a later photo, such as a new avatar, is not handed to the page again
        EventBus.getDefault().post(new PhotoMessage(Uri.parse("content://media/external/images/media/99")));
        assertEquals(1, chosen.size());

        // a cancelled choice or pick answers the page with nothing, so that its file input works again
        List<Uri[]> answers = new ArrayList<>();
        // answers records each reply array, null included, so every answer the page gets can be
        // counted.
        web(home).getWebChromeClient().onShowFileChooser(home.getWebView(), answers::add, null);
        Device.idle(0);
        // First chooser: dismissed with the negative button.
        Device.press(DialogInterface.BUTTON_NEGATIVE);
        web(home).getWebChromeClient().onShowFileChooser(home.getWebView(), answers::add, null);
        Device.idle(0);
        // Second chooser: item 1 starts an activity whose result comes back RESULT_CANCELED.
        Device.alert().getListView().performItemClick(null, 1, 1);
        Device.idle(0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Device.idle(0);
        // One null answer per chooser, the dismissed one and the cancelled one.
        assertEquals(Arrays.asList(null, null), answers);
    }

    /**
     * Gives null when no fragment has this tag; the cast assumes any match is a WebFragment.
     */
    private static WebFragment page(FragmentActivity activity, String tag) {
        return (WebFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ShadowWebView web(WebFragment page) {
        return shadowOf(page.getWebView());
    }

    /**
     * Gives null for pages without the "android" interface, such as other sites.
     */
    private static JsAndJavaInteractive bridge(WebFragment page) {
        return (JsAndJavaInteractive) web(page).getJavascriptInterface("android");
    }

    /** The page follows a link; returns the screen the app opened for it, or null. */
    private static Activity follow(Activity activity, WebFragment page, String url) throws Exception {
        // The boolean returned is ignored; the outcome is judged by the loaded URL and the intents
        // started.
        web(page).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(), url);
        Device.idle(0);
        // Peeking leaves the intent in place; intents with no component, such as ACTION_DIAL, or
        // for other activities make follow return null.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(WebActivity.class.getName()) ? Device.next(activity) : null;
    }

    private static void finished(WebFragment page) {
        // Feeds onPageFinished with the URL last loaded, then idles with 200.
        web(page).getWebViewClient().onPageFinished(page.getWebView(), web(page).getLastLoadedUrl());
        Device.idle(200);
    }

    /** The user pulls the page down. */
    private static void refresh(WebFragment page) {
        finished(page);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) getField(swipe, "mListener")).onRefresh();
        Device.idle(0);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest describe a plain GET with no
        // redirect, gesture or headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError failure() {
        return new WebResourceError() {
            // -2 is the value of WebViewClient.ERROR_HOST_LOOKUP, matching the name-not-resolved
            // description.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
