/*
 * Drives the app's video player and QR scanner on a fresh MainActivity, with a user added to the
 * server before each test. The video test hands shop links to the home fragment's WebViewClient
 * through follow. It then checks that the VideoActivity it starts has the right URI and a loading
 * dialog that closes once the player reports its first rendered frame. The scanner tests fake a
 * back camera and grant the camera permission, and open the scanner through the page's "android"
 * JavaScript interface. They feed it preview frames that frame builds from a real QR encoding, or
 * remove every camera to reach the failure toast.
 */
package com.tormerex.shop;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.ScannerActivity;
import com.tormerex.shop.ui.act.VideoActivity;
import com.tormerex.shop.ui.fg.WebFragment;
import com.tormerex.shop.ui.javascript.JsAndJavaInteractive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Video and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class ScannerVideoTest {

    /**
     * Base of every expected address; relative video paths in play links are resolved against it.
     */
    private static final String SHOP = "http://www.shop.example/";

    private MainActivity main;
    private WebFragment home;

    @Before
    public void start() throws Exception {
        Device.server().addUser("13800000071", "pass71");
        main = Device.main();
        // The home fragment is looked up by its tag; both follow and the scanner test need its
        // WebView.
        home = (WebFragment) main.getSupportFragmentManager().findFragmentByTag("indexFragment");
    }

    @Test
    public void coursesAndVideoLinksPlayTheirVideo() throws Exception {
        follow(SHOP + "wx_find/courses_child?childid=1");
        // The video screen is started after the link is handled, so the test waits until an
        // activity start is queued before taking it.
        Device.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        VideoActivity video = (VideoActivity) Device.next(main);
        // Taken right after the video screen starts, this is its loading dialog, which must still
        // show until the player reports a frame.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        VideoView player = video.findViewById(R.id.video_player);
        assertEquals(SHOP + "video/course_1.mp4", shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        MediaPlayer media = new MediaPlayer();
        // The VideoView shadow never prepares by itself, so the test calls the stored prepared
        // listener with its own MediaPlayer and then fires rendering start on that same player,
        // which is what closes the dialog.
        shadowOf(player).getOnPreparedListener().onPrepared(media);
        shadowOf(media).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertFalse(loading.isShowing());

        // Leaving the video and idling returns control to main, so the next link starts a new
        // video screen from it.
        video.onBackPressed();
        Device.idle(0);
        // The url parameter here is relative, and the expected URI is the shop base plus
        // "video/course_2.mp4".
        follow(SHOP + "wx_find/play?url=video/course_2.mp4");
        video = (VideoActivity) Device.next(main);
        assertEquals(SHOP + "video/course_2.mp4", shadowOf((VideoView) video.findViewById(R.id.video_player)).getVideoURIString());
    }

    @Test
    public void scannerOpensShopAddressesAndScansOtherCodesAgain() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing; with no camera info at all, the scanner takes
        // the error path of the last test.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Device.login(main, "13800000071", "pass71");
        ((JsAndJavaInteractive) shadowOf(home.getWebView()).getJavascriptInterface("android")).qrcode();
        Device.idle(0);
        ScannerActivity scanner = (ScannerActivity) Device.next(main);
        // Gives the scanner view time to open its camera before its private mCamera field is read
        // by reflection.
        Device.idle(1000);
        Camera camera = getField(scanner.findViewById(R.id.scanner_view), "mCamera");

        // A link on another host only toasts and leaves the scanner open, so a second frame can
        // still be scanned.
        shadowOf(camera).invokePreviewCallback(frame(camera, "http://www.example.com/shop"));
        Device.waitUntil(() -> "仅识别本网站链接，请重新扫描".equals(Device.toast()));
        assertFalse(scanner.isFinishing());
        // A shop link closes the scanner and starts a screen whose "url" extra is exactly the
        // scanned text.
        shadowOf(camera).invokePreviewCallback(frame(camera, SHOP + "wx_product/detail?id=3"));
        Device.waitUntil(scanner::isFinishing);
        Intent web = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SHOP + "wx_product/detail?id=3", web.getStringExtra("url"));
    }

    @Test
    public void aCameraThatFailsToOpenToasts() throws Exception {
        // Clearing every camera info makes opening the camera fail, which the screen reports as a
        // toast as soon as it starts.
        ShadowCamera.clearCameraInfo();
        Device.start(new Intent(main, ScannerActivity.class));
        assertEquals("相机打开出错", Device.toast());
    }

    private void follow(String url) {
        // Calls shouldOverrideUrlLoading as the WebView would on navigation, then idles the main
        // looper so any activity the link starts is queued.
        shadowOf(home.getWebView()).getWebViewClient().shouldOverrideUrlLoading(home.getWebView(), url);
        Device.idle(0);
    }

    /** A preview frame (NV21) of the camera's preview size showing the QR code of the text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The frame matches the preview size so the decoder sees a whole image; for a 640 by 480
        // preview the array is 640*480*3/2 = 460800 bytes, 307200 of luma followed by 153600 of
        // interleaved chroma.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 in every byte leaves the chroma plane neutral; only the luma bytes are overwritten
        // below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Luma is row-major at y*width+x: a set QR module becomes 0 (black), every other
                // pixel 255 (white), and QRCodeWriter has already scaled the code to the full
                // preview size.
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }
}
