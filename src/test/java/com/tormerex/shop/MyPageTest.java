/*
 * Checks that MainActivity's My tab shows what the shop server holds for one user added before
 * each test. It covers the cart count, which is cached in preferences and shown on the cart tip,
 * the header's name, id, level and balance, the order-count tips and the news dot. Each test puts
 * its data on the server before logging in, so the first load after login must already show it.
 */
package com.tormerex.shop;

import android.widget.TextView;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.weight.TipTextView;
import com.tormerex.shop.model.msg.CartMessage;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The My page's data from the shop server stand-in: the cart badge, the header, the order tips and the news dot. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    private ShopServer server;
    private String uid;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = Device.server();
        uid = server.addUser("13800000011", "pass11");
        main = Device.main();
    }

    @Test
    public void cartBadgeFollowsCartcount() throws Exception {
        // Before login the cached count is "0"; after items of quantity 2 and 1 it becomes "3",
        // the sum of the quantities.
        assertEquals("0", SPUtil.get(main, "cache_cart_number", ""));
        server.addCartItem(uid, "p1", 2);
        server.addCartItem(uid, "p2", 1);
        Device.login(main, "13800000011", "pass11");
        Device.waitUntil(() -> "3".equals(SPUtil.get(main, "cache_cart_number", "")));

        Device.click(main, R.id.my);
        // The extra idle lets the tab's load after the click run before its tip fields are read.
        Device.idle(0);
        TipTextView cart = main.findViewById(R.id.fg_my_two_cart);
        assertEquals("3", getField(cart, "msg"));
        assertTrue(getField(cart, "mBigTip"));

        server.addCartItem(uid, "p3", 1);
        // Posting a CartMessage on the default EventBus makes the tab ask again, and the added
        // item raises the count from 3 to 4.
        EventBus.getDefault().post(new CartMessage());
        Device.waitUntil(() -> "4".equals(getField(cart, "msg")));
    }

    @Test
    public void headerOrderTipsAndNewsComeFromTheServer() throws Exception {
        // Two orders in state 1 and one in state 3 give a wait-payment tip of 2 and a
        // wait-evaluate tip of 1; none are in the state counted for receiving, so that big tip
        // stays off.
        server.addOrder(uid, 1);
        server.addOrder(uid, 1);
        server.addOrder(uid, 3);
        server.addMessage(uid, "新品上架");
        Device.login(main, "13800000011", "pass11");
        Device.click(main, R.id.my);
        // The expected name is whatever the server assigned when the user was added.
        String nickname = String.valueOf(server.user(uid).get("nickname"));
        TextView name = main.findViewById(R.id.fg_my_two_name);
        Device.waitUntil(() -> nickname.equals(name.getText().toString()));
        assertTrue(((TextView) main.findViewById(R.id.fg_my_two_id)).getText().toString().contains(uid));
        assertEquals("普通用户", ((TextView) main.findViewById(R.id.fg_my_two_level)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.fg_my_two_balance)).getText().toString().startsWith("0"));

        TipTextView waitPayment = main.findViewById(R.id.fg_my_wait_payment);
        Device.waitUntil(() -> "2".equals(getField(waitPayment, "msg")));
        assertFalse(getField(main.findViewById(R.id.fg_my_wait_receiver), "mBigTip"));
        assertEquals("1", getField(main.findViewById(R.id.fg_my_wait_evaluate), "msg"));
        // The news dot turns on once the added message has been fetched.
        Device.waitUntil(() -> getField(main.findViewById(R.id.fg_my_news), "mTip"));
    }
}
