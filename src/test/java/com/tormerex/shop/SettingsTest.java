/*
 * Tests the settings screen that opens from the My tab, reached through settings(tel), which logs
 * the given phone in with the password "secret" and taps the setting entry. The first test checks
 * the user's name, level, version and cache labels, and the page each entry opens. It also checks
 * the "already latest" toast of the version check and that confirming the cache clear deletes a
 * file planted in the cache directory. The second test logs out and checks what is forgotten: the
 * stored uid and token, the uid cookie and a shared photo file, with start_splash set back to
 * true. It also checks that the home tab is selected again and the store and My tabs then ask for
 * a login.
 */
package com.tormerex.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.model.param.APPFilePath;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.personal.PersonalMsgActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from the My tab: the user, the cache, the version check, the pages it opens and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String SHOP = "http://www.shop.example/";

    private ShopServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = Device.server();
        main = Device.main();
    }

    /**
     * Each test passes its own phone number, so the two tests never share a user.
     */
    private Activity settings(String tel) throws Exception {
        Device.myTab(server, main, tel, "secret");
        Device.click(main, R.id.fg_my_two_setting);
        // The screen main started for the tap is the settings activity returned here.
        return Device.next(main);
    }

    @Test
    public void showsTheUserClearsTheCacheChecksTheVersionAndOpensPages() throws Exception {
        // 4096 bytes are put in the cache before the screen opens, so the cache label read next
        // cannot be the zero value.
        File junk = new File(main.getCacheDir(), "junk.bin");
        Files.write(junk.toPath(), new byte[4096]);
        Activity settings = settings("13800000411");
        // The expected name is the prefix shown plus the last four digits of the phone number:
        // 13800000411 gives "0411".
        assertEquals("用户0411", text(settings, R.id.setting_name));
        assertEquals("普通用户", text(settings, R.id.setting_level));
        assertEquals("检查更新（当前版本 1.0）", text(settings, R.id.setting_version));
        assertNotEquals("清除缓存（0Byte）", text(settings, R.id.setting_clear_cache));

        Device.click(settings, R.id.setting_feedback);
        // getNextStartedActivity removes the intent it returns, so each check below reads the one
        // started by its own tap.
        assertEquals(SHOP + "wx_user/myfeedback", shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
        Device.click(settings, R.id.setting_about_us);
        // Only the start of the about-us address is fixed; the id after it is not checked.
        assertTrue(shadowOf(settings).getNextStartedActivity().getStringExtra("url").startsWith(SHOP + "weixin/aboutus?id="));
        Device.click(settings, R.id.setting_personal);
        Intent personal = shadowOf(settings).getNextStartedActivity();
        assertEquals(PersonalMsgActivity.class.getName(), personal.getComponent().getClassName());

        Device.click(settings, R.id.setting_version);
        // No release has been set on the server in this test, so the version check only toasts.
        Device.waitUntil(() -> "已是最新版本".equals(Device.toast()));

        Device.click(settings, R.id.setting_clear_cache);
        // The clear runs only after the dialog's positive button, and the 2 seconds of idle let it
        // finish before the toast, label and file are checked.
        Device.press(DialogInterface.BUTTON_POSITIVE);
        Device.idle(2000);
        assertEquals("已清理完成", Device.toast());
        assertEquals("清除缓存（0Byte）", text(settings, R.id.setting_clear_cache));
        assertFalse(junk.exists());
    }

    @Test
    public void loggingOutForgetsTheUserAndGoesHome() throws Exception {
        Activity settings = settings("13800000412");
        // The uid is read before logging out, so the cookie check afterwards knows which value
        // must be gone.
        String uid = String.valueOf(SPUtil.get(main, "uid", ""));
        CookieManager.getInstance().setCookie(SHOP, "uid=" + uid); // as the shop pages keep it
        // A file in the shared-photo folder is planted for logout to delete.
        File junk = new File(APPFilePath.PHOTO_SHARE_PATH, "junk.jpg");
        junk.getParentFile().mkdirs();
        Files.write(junk.toPath(), new byte[10]);

        Device.click(settings, R.id.setting_out_account);
        assertEquals("是否退出当前账号", Device.message(Device.alert()));
        Device.press(DialogInterface.BUTTON_POSITIVE);
        // Idling 1600 ms lets the delayed steps of logout run before anything is checked.
        Device.idle(1600);
        assertTrue(settings.isFinishing());
        assertTrue(((RadioButton) main.findViewById(R.id.index)).isChecked());
        assertFalse(SPUtil.contains(main, "uid"));
        assertFalse(SPUtil.contains(main, "token"));
        assertEquals(true, SPUtil.get(main, "start_splash", false));
        // getCookie gives null when no cookie is left, and String.valueOf turns that into "null",
        // so the check passes both when all cookies are cleared and when only the uid is removed.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(SHOP)).contains("uid=" + uid));
        assertFalse(junk.exists());

        Device.click(main, R.id.store);
        assertEquals("您还未登录，请前往登录", Device.message(Device.alert()));
        // The first login prompt is dismissed with the negative button, so the alert read after
        // tapping My is the new one.
        Device.press(DialogInterface.BUTTON_NEGATIVE);
        Device.click(main, R.id.my);
        assertEquals("您还未登录，请前往登录", Device.message(Device.alert()));
    }

    private static String text(Activity activity, int id) {
        // The cast assumes the id names a TextView; toString lets labels be compared with
        // String.equals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
