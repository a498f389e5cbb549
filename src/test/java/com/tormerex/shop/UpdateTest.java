/*
 * Checks the in-app update against a release set on the server with setRelease, whose first
 * argument is the version code and whose third and fourth show up as the dialog's title version
 * and message. MainActivity checks for a release at start: with version code "2" and "1" as the
 * second argument, a dialog appears. Confirming it runs a ProgressDialog to 100 and starts an
 * install intent for the downloaded file, while cancelling it finishes main. With no release, or
 * with an optional one ("0") requested from settings, the test checks the toast or the titled
 * dialog and that cancelling leaves settings open and starts nothing.
 */
package com.tormerex.shop;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.tormerex.shop.net.vsupdate.VersionConfig;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.personal.SettingActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app update against the release that the shop server stand-in holds: dialogs, download, install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private ShopServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = Device.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void forcedUpdateDownloadsWithProgressAndAsksToInstall() throws Exception {
        // Version code "2" names the downloaded file shop_2.apk, and the last argument becomes the
        // dialog's message.
        server.setRelease("2", "1", "2.0", "修复问题");
        Device.main();
        Device.waitUntil(() -> Device.alert() != null);
        assertEquals("修复问题", Device.message(Device.alert()));
        Device.press(DialogInterface.BUTTON_POSITIVE);
        // The progress dialog is kept in a variable so its final progress can still be read after
        // it has closed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        Device.waitUntil(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        // The install intent is started from the application context, so it is read from the
        // application's shadow and not from main.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the file through a content URI, which needs the read grant flag on
        // the intent.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(VersionConfig.downLoadPath, "shop_2.apk");
        // The file in VersionConfig.downLoadPath is shared through the app's file provider, whose
        // authority and "shop/download" path form this URI.
        assertEquals(Uri.parse("content://com.tormerex.shop.fileprovider/shop/download/shop_2.apk"), install.getData());
        // The downloaded apk is a zip whose release.txt entry identifies release 2, proving the
        // bytes came from the server.
        try (ZipFile zip = new ZipFile(apk)) {
            assertEquals("shop stand-in release 2\n", new String(zip.getInputStream(zip.getEntry("release.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void cancellingTheForcedUpdateClosesTheApp() throws Exception {
        server.setRelease("2", "1", "2.0", "必须更新");
        MainActivity main = Device.main();
        Device.waitUntil(() -> Device.alert() != null);
        // The negative button of the forced dialog finishes main, closing the app.
        Device.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void optionalOrNoDialogByVersionAtStartAndFromSettings() throws Exception {
        server.addUser("13800000651", "pass651");
        MainActivity main = Device.main();
        // With no release set, a second of idle still brings up no dialog at start.
        Device.idle(1000);
        assertNull(Device.alert());
        Device.login(main, "13800000651", "pass651");
        Device.click(main, R.id.my);
        Device.click(main, R.id.fg_my_two_setting);
        Activity settings = Device.next(main);
        assertTrue(settings instanceof SettingActivity);
        Device.click(settings, R.id.setting_version);
        Device.waitUntil(() -> "已是最新版本".equals(Device.toast()));

        server.setRelease("3", "0", "3.0", "可选更新");
        Device.click(settings, R.id.setting_version);
        Device.waitUntil(() -> Device.alert() != null);
        // The title is read from the appcompat alert title view and carries the version name
        // "3.0".
        assertEquals("发现新版本 3.0", ((TextView) Device.alert().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        Device.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.isFinishing());
        // Cancelling the optional dialog starts nothing, so no download or install begins.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
