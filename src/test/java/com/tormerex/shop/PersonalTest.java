/*
 * Walks through the personal info screen opened from the My tab's header and the screens it
 * starts. It checks the toast each form gives for bad input and what the shop server holds after
 * good input. Most tests log a fresh user in through personal(), while the WeChat test logs in by
 * posting a LoginMessage. Screens are started with Device.next, so the activity stack kept by
 * Device decides which screen is resumed, and finished screens are dropped on its next idle. One
 * test builds the password box in code to check its sizes and input without a screen.
 */
package com.tormerex.shop;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormerex.shop.common.weight.PsdInputBox;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.msg.LoginMessage;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The personal info screen and the screens it opens: profile, avatar, phone binding, login and payment passwords. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    private ShopServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = Device.server();
        main = Device.main();
    }

    /** Logs the phone's user in (password "secret") and opens the personal screen from the My tab's header. */
    private Activity personal(String tel) throws Exception {
        // The uid that myTab returns is not kept; tests read it back from the screen's uid field.
        Device.myTab(server, main, tel, "secret");
        Device.click(main, R.id.fg_my_two_top);
        return Device.next(main);
    }

    /**
     * For a user who is already logged in: it waits for the header name so that the personal
     * screen opens with the user's info loaded.
     */
    private Activity openPersonal(String nickname) throws Exception {
        Device.click(main, R.id.my);
        Device.waitUntil(() -> nickname.equals(text(main, R.id.fg_my_two_name)));
        Device.click(main, R.id.fg_my_two_top);
        return Device.next(main);
    }

    @Test
    public void profileAndAvatarAreSavedAndShownAgain() throws Exception {
        Activity personal = personal("13800000421");
        String uid = text(personal, R.id.personal_msg_uid);
        // A new phone user's name is "用户" plus the last four digits, and the phone is shown with
        // its middle four digits starred.
        assertEquals("用户0421", text(personal, R.id.personal_msg_username));
        assertEquals("手机号：138****0421", text(personal, R.id.personal_msg_phone));
        assertTrue(((RadioButton) personal.findViewById(R.id.personal_msg_man)).isChecked());
        Spinner province = personal.findViewById(R.id.personal_msg_province);
        Spinner city = personal.findViewById(R.id.personal_msg_city);
        assertEquals("请选择", String.valueOf(province.getSelectedItem()));
        // Saving with no province chosen is stopped by the form itself, with the province-and-city
        // toast.
        Device.click(personal, R.id.save_button);
        assertEquals("请选择省份和城市", Device.toast());

        // Each province choice refills the city list, whose first item is the placeholder; after
        // Guangdong, choosing Beijing must swap in Beijing's districts, so position 1 is
        // Dongcheng.
        select(province, "广东省");
        assertEquals("请选择", String.valueOf(city.getItemAtPosition(0)));
        select(city, "深圳市");
        select(province, "北京市");
        assertEquals("东城区", String.valueOf(city.getItemAtPosition(1)));
        select(city, "海淀区");
        type(personal, R.id.personal_msg_username, "小明");
        Device.click(personal, R.id.personal_msg_women);
        Device.click(personal, R.id.personal_msg_birthday);
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's months count from zero, so month 2 is March and the field shows
        // "1990/03/07".
        calendar.updateDate(1990, 2, 7);
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertEquals("1990/03/07", text(personal, R.id.personal_msg_birthday));

        // a picked picture that can't be read is not uploaded: the loading closes, and no parse error shows
        Device.click(personal, R.id.personal_msg_thumb);
        // Item 1 of the avatar dialog starts an activity for a result.
        Device.alert().getListView().performItemClick(null, 1, 1);
        Device.idle(0);
        // The result points to a file that does not exist, so the picture cannot be read.
        shadowOf(personal).receiveResult(shadowOf(personal).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(personal.getCacheDir(), "gone.png"))));
        // The latest dialog after the result is the loading dialog the screen opened for it.
        Dialog loading = ShadowDialog.getLatestDialog();
        Device.waitUntil(() -> !loading.isShowing());
        Device.idle(0);
        // The last toast is still the one from the first save, so no new toast appeared.
        assertEquals("请选择省份和城市", Device.toast());

        // the gallery's part: it answers TakePhotoUtil's pick with a picture file
        Device.click(personal, R.id.personal_msg_thumb);
        Device.alert().getListView().performItemClick(null, 1, 1);
        Device.idle(0);
        // The recorded request is the gallery pick, and its intent is the one the result must
        // answer.
        ShadowActivity.IntentForResult pick = shadowOf(personal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(personal.getCacheDir(), "picked.png");
        // A real 60 by 60 PNG is written, so the upload has readable bytes.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(personal).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Device.waitUntil(() -> "头像上传成功".equals(Device.toast()));

        Device.click(personal, R.id.save_button);
        Device.waitUntil(() -> "保存成功".equals(Device.toast()));
        Map<String, Object> user = server.user(uid);
        assertEquals("小明", user.get("nickname"));
        // Choosing women is sent as sex "1", and the birthday goes to the server as "1990-03-07"
        // though the screen shows slashes.
        assertEquals("1", user.get("sex"));
        assertEquals("1990-03-07", user.get("birthday"));
        assertEquals("北京市", user.get("province"));
        assertEquals("海淀区", user.get("city"));
        // The avatar URL lies under the shop's uploads path and starts with the uid and an
        // underscore; the message argument prints the actual value if the check fails.
        assertTrue(String.valueOf(user.get("headimg")), String.valueOf(user.get("headimg")).startsWith("http://www.shop.example/uploads/" + uid + "_"));

        // Waits until the saved city is in UserEntity before the screen is left and opened again.
        Device.waitUntil(() -> "海淀区".equals(UserEntity.getValue("city")));
        personal.onBackPressed();
        Device.idle(0);
        Activity again = openPersonal("小明");
        // The short idle lets the reopened screen's spinners post their selections.
        Device.idle(100);
        assertEquals("北京市", String.valueOf(((Spinner) again.findViewById(R.id.personal_msg_province)).getSelectedItem()));
        assertEquals("海淀区", String.valueOf(((Spinner) again.findViewById(R.id.personal_msg_city)).getSelectedItem()));
        assertEquals("1990/03/07", text(again, R.id.personal_msg_birthday));
        assertTrue(((RadioButton) again.findViewById(R.id.personal_msg_women)).isChecked());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void passwordBoxTakesDpSizesAsPixelsAndInputWhenMadeInCode() {
        // At xhdpi one dp is two pixels, so the "40dp" attribute is stored as 80.
        PsdInputBox box = new PsdInputBox(main, Robolectric.buildAttributeSet().addAttribute(R.attr.rectStroke, "40dp").build());
        assertEquals(80, (int) getField(box, "rectStroke"));
        // The constructor used from code must still take input: one setText of "1" leaves txt as
        // "1".
        PsdInputBox made = new PsdInputBox(main);
        made.setText("1");
        assertEquals("1", getField(made, "txt").toString());
    }

    @Test
    public void weChatUserBindsAPhone() throws Exception {
        Device.click(main, R.id.my);
        // The My tab asks a logged-out user first; its positive button leads to the login screen.
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Device.next(main);
        // WeChat's answer, as the app's WeChat callback screen posts it
        EventBus.getDefault().post(new LoginMessage("openid-1", "unionid-1", "微信用户", "https://thirdwx.qlogo.cn/mmopen/1/132"));
        // The login screen must close on WeChat's answer alone, without any phone or password.
        Device.waitUntil(login::isFinishing);
        Activity personal = openPersonal("微信用户");
        // WeChat's head image, an https address, is loaded as it is
        assertEquals("https://thirdwx.qlogo.cn/mmopen/1/132", getField(personal.findViewById(R.id.personal_msg_image).getTag(), "model"));
        // An unbound user sees the binding prompt, and the pay-password entry refuses until a
        // phone is bound.
        assertEquals("去绑定", text(personal, R.id.personal_msg_phone_binder_txt));
        Device.click(personal, R.id.personal_msg_pay_password);
        assertEquals("请先绑定手机号!", Device.toast());

        Device.click(personal, R.id.personal_msg_phone_binder);
        Activity bind = Device.next(personal);
        // The bind screen checks for empty fields first, then the number's format; ten digits get
        // the wrong-number toast.
        Device.click(bind, R.id.save_button);
        assertEquals("手机号码与验证码不可为空", Device.toast());
        Device.click(bind, R.id.merge_update_btn);
        assertEquals("手机号码不可为空", Device.toast());
        type(bind, R.id.merge_update_phone_input, "1380000043");
        Device.click(bind, R.id.merge_update_btn);
        assertEquals("输入的手机号码有误", Device.toast());
        type(bind, R.id.merge_update_phone_input, "13800000431");
        Device.click(bind, R.id.merge_update_btn);
        // Once a code is sent, the server keeps it and the button counts down with a text ending
        // in "秒" and cannot be clicked.
        Device.waitUntil(() -> server.smsCode("13800000431") != null && text(bind, R.id.merge_update_btn).endsWith("秒"));
        assertFalse(bind.findViewById(R.id.merge_update_btn).isClickable());
        type(bind, R.id.merge_update_input_code, server.smsCode("13800000431"));
        Device.click(bind, R.id.save_button);
        // the bind screen closes half a second after the answer; the user's info, asked for meanwhile, is back by then
        settle(() -> "13800000431".equals(UserEntity.getValue("tel")));
        // Only now is the clock moved the half second, so the bind screen finishes and Device
        // drops it, resuming the personal screen, which shows the phone as bound and masked.
        Device.idle(500);
        assertTrue(bind.isFinishing());
        assertEquals("绑定成功", Device.toast());
        assertEquals("已绑定", text(personal, R.id.personal_msg_phone_binder_txt));
        assertEquals("手机号：138****0431", text(personal, R.id.personal_msg_phone));
    }

    @Test
    public void loginPasswordChangesAndTheNewOneLogsIn() throws Exception {
        Activity personal = personal("13800000441");
        Device.click(personal, R.id.personal_msg_login_password);
        Activity change = Device.next(personal);
        // The checks come in order: empty old password, empty new one, the two entries differing,
        // then a new password equal to the old one.
        Device.click(change, R.id.save_button);
        assertEquals("旧密码不可为空", Device.toast());
        type(change, R.id.update_login_old_psd, "secret");
        Device.click(change, R.id.save_button);
        assertEquals("密码不能为空", Device.toast());
        type(change, R.id.update_login_psd_input, "secret");
        type(change, R.id.update_login_psd_again, "secret2");
        Device.click(change, R.id.save_button);
        assertEquals("两次输入的密码不一致", Device.toast());
        type(change, R.id.update_login_psd_again, "secret");
        Device.click(change, R.id.save_button);
        assertEquals("新密码没发生任何变化", Device.toast());
        type(change, R.id.update_login_old_psd, "wrong");
        type(change, R.id.update_login_psd_input, "secret2");
        type(change, R.id.update_login_psd_again, "secret2");
        Device.click(change, R.id.save_button);
        // A wrong old password passes the form and is refused by the server, so its toast has to
        // be waited for.
        Device.waitUntil(() -> "原密码错误".equals(Device.toast()));

        type(change, R.id.update_login_old_psd, "secret");
        Device.click(change, R.id.save_button);
        // Success comes as a dialog; pressing its positive button closes the change screen.
        Device.waitUntil(() -> Device.alert() != null && "修改成功".equals(Device.message(Device.alert())));
        Device.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        // Back on main, the user logs out from settings and 1.6 seconds are let pass; Device.login
        // waits for the login screen to close, so a refused new password times out the test.
        personal.onBackPressed();
        Device.idle(0);
        Device.click(main, R.id.fg_my_two_setting);
        Activity settings = Device.next(main);
        Device.click(settings, R.id.setting_out_account);
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Device.idle(1600);
        Device.login(main, "13800000441", "secret2");
    }

    @Test
    public void paymentPasswordIsSetAfterTheSmsCodeAndTwoEqualEntries() throws Exception {
        Activity personal = personal("13800000451");
        String uid = text(personal, R.id.personal_msg_uid);
        Device.click(personal, R.id.personal_msg_pay_password);
        Activity code = Device.next(personal);
        // Saving before any code is sent is stopped on the screen itself.
        Device.click(code, R.id.save_button);
        assertEquals("请先发送验证码", Device.toast());
        Device.click(code, R.id.merge_update_btn);
        Device.waitUntil(() -> server.smsCode("13800000451") != null && text(code, R.id.merge_update_btn).endsWith("秒"));
        String sms = server.smsCode("13800000451");
        // Types a code that surely differs from the sent one: "111111" if the sent code is
        // "000000", otherwise "000000".
        type(code, R.id.merge_update_input_code, sms.equals("000000") ? "111111" : "000000");
        Device.click(code, R.id.save_button);
        Device.waitUntil(() -> "验证码错误".equals(Device.toast()));
        type(code, R.id.merge_update_input_code, sms);
        Device.click(code, R.id.save_button);
        // The first password screen is asked for only after the server's answer, so the test waits
        // until a start is recorded; peek leaves it in place for Device.next.
        Device.waitUntil(() -> shadowOf(code).peekNextStartedActivity() != null);
        Activity first = Device.next(code);
        enter(first, "123456");
        Activity second = Device.next(first);
        enter(second, "123457");
        // Entries that differ give a toast and empty the second box so the digits can be typed
        // again.
        assertEquals("两次输入的密码不一样", Device.toast());
        assertEquals("", getField(second.findViewById(R.id.payment_password_box), "txt").toString());
        enter(second, "123456");
        // Success shows a dialog, and pressing it finishes the code screen and both password
        // screens, but not the personal screen.
        Device.waitUntil(() -> Device.alert() != null && "支付密码设置成功".equals(Device.message(Device.alert())));
        Device.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(code.isFinishing() && first.isFinishing() && second.isFinishing());
        assertFalse(personal.isFinishing());
        // The server keeps the pay password exactly as it was entered.
        assertEquals("123456", server.user(uid).get("paypwd"));
    }

    /** Runs what the main thread has due, without moving its clock, until the condition holds. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        // Unlike Device.waitUntil, this fails with a plain message and never drops finished
        // screens from Device's stack.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // idle() runs only tasks that are already due, so delayed work such as the bind
            // screen's close stays queued until the clock is moved.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types digits into the password box one key at a time. */
    private static void enter(Activity activity, String digits) {
        PsdInputBox box = activity.findViewById(R.id.payment_password_box);
        for (char c : digits.toCharArray()) {
            // Each digit is given to the box on its own, as separate key presses would give it.
            box.setText(String.valueOf(c));
        }
        // Lets the screen react to the full entry, such as starting the next screen or checking
        // the two entries.
        Device.idle(0);
    }

    private static void select(Spinner spinner, String name) {
        // Items are matched by their string form; idle(100) runs the work the selection posts,
        // such as refilling the city list, and an unknown name fails the test.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                Device.idle(100);
                return;
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    /**
     * Replaces whatever the field held; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
