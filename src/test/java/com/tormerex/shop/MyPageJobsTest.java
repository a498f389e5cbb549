/*
 * Drives a logged-in user's My tab on MainActivity against the shop server. Each test gets a reset
 * server and a fresh main screen from the @Before method, then logs in its own phone number
 * through Device.myTab, so users never collide. The tests check that each entry starts WebActivity
 * with a shop URL and that a pull to refresh reloads the order counts. They also check that the
 * push alias and tags carry the uid, that sign-in awards points once and then opens the sign page,
 * and that the recharge dialog checks its form before paying.
 */
package com.tormerex.shop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.weight.AuthCodeView;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The My page's own jobs from a logged-in user's My tab: links, pull to refresh, push alias, sign-in, recharge. */
@RunWith(RobolectricTestRunner.class)
public class MyPageJobsTest {

    /**
     * Every expected web URL is this base plus the path in the link table.
     */
    private static final String SHOP = "http://www.shop.example/";

    private ShopServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = Device.server();
        main = Device.main();
    }

    /**
     * The password is "pass" plus the phone's last four digits: substring(7) of "13800000401" is
     * "0401", giving "pass0401".
     */
    private String onMyTab(String tel) throws Exception {
        return Device.myTab(server, main, tel, "pass" + tel.substring(7));
    }

    @Test
    public void linksOpenShopPagesRefreshReloadsAndPushGetsTheUser() throws Exception {
        String uid = onMyTab("13800000401");
        // Pairs of view id and expected path; the service and news views both lead to the same
        // message page.
        Object[][] links = {
                {R.id.fg_my_two_full_order, "wx_order/product_orderlist"},
                {R.id.fg_my_wait_payment, "wx_order/product_orderlist?show_type=1"},
                {R.id.fg_my_wait_receiver, "wx_order/product_orderlist?show_type=2"},
                {R.id.fg_my_wait_evaluate, "wx_order/product_orderlist?show_type=3"},
                {R.id.fg_my_refund_after, "wx_order/product_refund"},
                {R.id.fg_my_two_address, "wx_user/myaddress"},
                {R.id.fg_my_two_integral, "wx_user/scoresdetail"},
                {R.id.fg_my_two_cart, "wx_cart/cart"},
                {R.id.fg_my_two_collect, "wx_user/mycollect"},
                {R.id.fg_my_two_eval, "wx_user/mycomment"},
                {R.id.fg_my_two_ser, "weixin/message"},
                {R.id.fg_my_news, "weixin/message"},
                {R.id.fg_my_two_agency, "wx_order/agent_orderlist"},
                {R.id.fg_my_two_friend, "wx_order/friend_orderlist"},
                {R.id.fg_my_two_coupon, "wx_user/mycoupon"},
        };
        for (Object[] link : links) {
            Device.click(main, (Integer) link[0]);
            // getNextStartedActivity consumes the recorded intent, so each pass sees only what its
            // own click asked for; WebActivity is never started here, so main stays on top.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(SHOP + link[1], intent.getStringExtra("url"));
        }

        // The alias is logged as the uid followed by a comma, and the tags as a list holding 0;
        // the wait is needed because the alias is set only after the login's requests answer.
        Device.waitUntil(() -> ShadowLog.getLogsForTag("JPushInterface").stream().anyMatch(log -> log.msg.startsWith("alias=" + uid + ",")));
        assertTrue(ShadowLog.getLogsForTag("JPushInterface").stream().anyMatch(log -> log.msg.startsWith("tags=[0],")));

        // a swipe down asks the fragment's listener to refresh, once the tab's first counts have come
        Device.waitUntil(() -> "0".equals(getField(main.findViewById(R.id.fg_my_wait_payment), "msg")));
        // An order in state 1 counts toward the wait-payment tip, but the tip only moves from 0 to
        // 1 once a refresh loads the counts again.
        server.addOrder(uid, 1);
        SwipeRefreshLayout swipe = main.findViewById(R.id.fg_my_two_swipe_refresh);
        // The spinner is turned on as a drag would turn it on, and the private mListener field is
        // read by reflection and called in place of the gesture.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) getField(swipe, "mListener")).onRefresh();
        Device.waitUntil(() -> "1".equals(getField(main.findViewById(R.id.fg_my_wait_payment), "msg")));
        // The fragment must switch the spinner off once the reload ends.
        Device.waitUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void signInOnceThenTheSignPageOpens() throws Exception {
        String uid = onMyTab("13800000402");
        // The first tap signs in: the toast reports ten points, the points view then starts with
        // 10, and the server keeps one sign day.
        Device.click(main, R.id.fg_my_two_sign);
        Device.waitUntil(() -> "签到成功，积分+10".equals(Device.toast()));
        TextView integral = main.findViewById(R.id.fg_my_two_integral);
        Device.waitUntil(() -> integral.getText().toString().startsWith("10"));
        assertEquals(1, ((List<?>) server.user(uid).get("signDays")).size());

        // A second tap does not sign in again; it stores "sign" under sign_message and opens the
        // sign page, while the toast and the server's single day stay as they were.
        Device.click(main, R.id.fg_my_two_sign);
        Device.waitUntil(() -> "sign".equals(SPUtil.get(main, "sign_message", "")));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SHOP + "wx_user/mysign", intent.getStringExtra("url"));
        assertEquals("签到成功，积分+10", Device.toast());
        assertEquals(1, ((List<?>) server.user(uid).get("signDays")).size());
    }

    @Test
    public void rechargeChecksTheFormThenAlipayAnswersUnpaid() throws Exception {
        // The form's checks are hit in order: empty amount, wrong captcha, wrong password; the
        // WeChat path then fails on the missing app and closes the dialog.
        String uid = onMyTab("13800000403");
        server.setPayPassword(uid, "654321");
        AlertDialog dialog = openRecharge();
        String code = captcha(dialog);
        fill(dialog, "", code, "654321");
        ok(dialog);
        assertEquals("请输入正整数金额", Device.toast());
        fill(dialog, "10", "0000", "654321");
        ok(dialog);
        assertEquals("输入的验证码不正确", Device.toast());
        // The upper-cased captcha passes, so the code check ignores case, and only the five-digit
        // password is wrong.
        fill(dialog, "10", code.toUpperCase(), "65432");
        ok(dialog);
        assertEquals("输入的密码不正确", Device.toast());
        dialog.findViewById(R.id.recharge_wechat).performClick();
        fill(dialog, "10", code, "654321");
        ok(dialog);
        assertEquals("您尚未安装微信", Device.toast());
        assertFalse(dialog.isShowing());

        // A new dialog is needed because the WeChat failure closed the last one.
        dialog = openRecharge();
        dialog.findViewById(R.id.recharge_alipay).performClick();
        fill(dialog, "10", captcha(dialog), "654321");
        ok(dialog);
        // Alipay's answer reads as a failure, so the balance stays "0.00" and the recharge record
        // is left in state "unpaid".
        Device.waitUntil(() -> "支付失败".equals(Device.toast()));
        Map<String, Object> user = server.user(uid);
        assertEquals("0.00", user.get("money"));
        assertEquals("unpaid", ((List<Map<String, Object>>) user.get("recharges")).get(0).get("state"));

        // a new dialog pays the way it shows checked, WeChat, not the last dialog's choice
        dialog = openRecharge();
        // No method is clicked here, so the dialog pays with the default it shows checked.
        fill(dialog, "10", captcha(dialog), "654321");
        ok(dialog);
        assertEquals("您尚未安装微信", Device.toast());
    }

    @Test
    public void rechargeWithoutPayPasswordShowsTheServersAnswer() throws Exception {
        // No pay password is set for this user, so the server refuses before any recharge record
        // is made.
        String uid = onMyTab("13800000404");
        AlertDialog dialog = openRecharge();
        dialog.findViewById(R.id.recharge_alipay).performClick();
        fill(dialog, "10", captcha(dialog), "654321");
        ok(dialog);
        Device.waitUntil(() -> "请先设置支付密码".equals(Device.toast()));
        assertTrue(((List<?>) server.user(uid).get("recharges")).isEmpty());
    }

    private AlertDialog openRecharge() {
        // The balance view opens the recharge dialog; Device.alert returns the last support
        // AlertDialog still showing, or null if none opened.
        Device.click(main, R.id.fg_my_two_balance);
        return Device.alert();
    }

    /** Draws the captcha view as the screen does and reads the letters it shows, centred in the view and in the case it checks. */
    private static String captcha(AlertDialog dialog) {
        AuthCodeView view = dialog.findViewById(R.id.recharge_code_view);
        StringBuilder shown = new StringBuilder();
        // The Canvas subclass catches each drawText call, so the letters are read in drawing order
        // and not from pixels; the bitmap only gives the canvas the view's size.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                Paint.FontMetricsInt font = paint.getFontMetricsInt();
                // The baseline y plus the middle of the font's top and bottom is the text's
                // vertical centre; for height 100 with top -30 and bottom 8, y must be 61, since
                // 61 + (-11) = 50.
                assertEquals(view.getHeight() / 2, (int) y + (font.top + font.bottom) / 2);
                shown.append(text);
            }
        });
        // The view must accept the letters it drew, so the string returned is one the dialog's
        // check will pass.
        assertTrue(view.distinguishMate(shown.toString()));
        return shown.toString();
    }

    private static void ok(AlertDialog dialog) {
        // Device.idle(0) runs what the click posted, so toasts from the form checks are already
        // there for the asserts that follow.
        dialog.findViewById(R.id.recharge_ok).performClick();
        Device.idle(0);
    }

    /**
     * All three fields are set on each call, so nothing typed in an earlier attempt carries over.
     */
    private static void fill(AlertDialog dialog, String money, String code, String pwd) {
        ((TextView) dialog.findViewById(R.id.recharge_money)).setText(money);
        ((TextView) dialog.findViewById(R.id.recharge_code)).setText(code);
        ((TextView) dialog.findViewById(R.id.recharge_pwd)).setText(pwd);
    }
}
