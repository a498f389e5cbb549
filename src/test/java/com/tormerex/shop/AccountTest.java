package com.tormerex.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.LoginActivity;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account jobs against the shop server stand-in: tabs that need a login, login, register and password recovery. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ShopServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = Device.server();
        main = Device.main();
    }

    @Test
    public void storeAndMyAskToLogInThenOpen() throws Exception {
        Device.click(main, R.id.store);
        assertEquals("您还未登录，请前往登录", Device.message(Device.alert()));
        Device.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((RadioButton) main.findViewById(R.id.index)).isChecked());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("storeFragment"));

        server.addUser("13800000001", "secret1");
        Device.login(main, "13800000001", "secret1");
        Device.click(main, R.id.store);
        Device.idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("storeFragment").isVisible());
        Device.click(main, R.id.my);
        Device.idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("myFragment").isVisible());
    }

    @Test
    public void loginChecksFieldsShowsServerErrorThenLogsIn() throws Exception {
        String uid = server.addUser("13800000002", "secret2");
        Device.click(main, R.id.my);
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        assertTrue(login instanceof LoginActivity);

        Device.click(login, R.id.commit_button);
        assertEquals("手机号码与密码不可为空", Device.toast());
        type(login, R.id.input_phone_number, "1380000000");
        type(login, R.id.login_input_password, "secret2");
        Device.click(login, R.id.commit_button);
        assertEquals("输入的手机号码有误", Device.toast());

        type(login, R.id.input_phone_number, "13800000002");
        type(login, R.id.login_input_password, "wrong");
        Device.click(login, R.id.commit_button);
        Device.waitUntil(() -> "手机号或密码错误".equals(Device.toast()));
        assertFalse(SPUtil.contains(login, "uid"));

        type(login, R.id.login_input_password, "secret2");
        Device.click(login, R.id.commit_button);
        Device.waitUntil(login::isFinishing);
        assertEquals(uid, SPUtil.get(login, "uid", ""));
        assertFalse(String.valueOf(SPUtil.get(login, "token", "")).isEmpty());
        Device.waitUntil(() -> "13800000002".equals(UserEntity.getValue("tel")));
    }

    @Test
    public void registerChecksThenSendsCodeAndLogsIn() throws Exception {
        Device.click(main, R.id.my);
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        Device.click(login, R.id.login_immediately_register);
        Activity register = Device.next(login);
        assertTrue(register instanceof RegisterActivity);
        type(register, R.id.input_phone_number, "13800000003");
        type(register, R.id.register_input_code, "123456");
        type(register, R.id.login_input_password, "pass33");
        type(register, R.id.login_input_password_again, "pass34");
        Device.click(register, R.id.commit_button);
        assertEquals("还未接受用户协议", Device.toast());

        Device.click(register, R.id.register_accept_check);
        Device.click(register, R.id.commit_button);
        assertEquals("输入的登录密码不一致", Device.toast());
        type(register, R.id.login_input_password_again, "pass33");
        Device.click(register, R.id.commit_button);
        assertEquals("请先发送验证码", Device.toast());

        Device.click(register, R.id.timer_button);
        TextView timer = register.findViewById(R.id.timer_button);
        Device.waitUntil(() -> server.smsCode("13800000003") != null && timer.getText().toString().endsWith("秒"));
        assertFalse(timer.isClickable());
        type(register, R.id.register_input_code, server.smsCode("13800000003"));
        Device.click(register, R.id.commit_button);
        Device.waitUntil(() -> register.isFinishing() && login.isFinishing());
        assertNotNull(server.user(String.valueOf(SPUtil.get(register, "uid", ""))));
        Device.waitUntil(() -> "13800000003".equals(UserEntity.getValue("tel")));
    }

    @Test
    public void recoveredPasswordLogsIn() throws Exception {
        server.addUser("13800000004", "oldpass");
        Device.click(main, R.id.my);
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        Device.click(login, R.id.login_forger_password);
        Activity recovery = Device.next(login);
        assertTrue(recovery.getIntent().getBooleanExtra("key", false));
        type(recovery, R.id.input_phone_number, "13800000004");
        Device.click(recovery, R.id.timer_button);
        TextView timer = recovery.findViewById(R.id.timer_button);
        Device.waitUntil(() -> server.smsCode("13800000004") != null && timer.getText().toString().endsWith("秒"));
        type(recovery, R.id.register_input_code, server.smsCode("13800000004"));
        type(recovery, R.id.login_input_password, "newpass");
        type(recovery, R.id.login_input_password_again, "newpass");
        Device.click(recovery, R.id.commit_button);
        Device.waitUntil(recovery::isFinishing);

        type(login, R.id.input_phone_number, "13800000004");
        type(login, R.id.login_input_password, "newpass");
        Device.click(login, R.id.commit_button);
        Device.waitUntil(login::isFinishing);
        assertTrue(SPUtil.contains(login, "uid"));
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
