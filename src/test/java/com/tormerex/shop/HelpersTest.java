/*
 * Calls two utility classes directly, outside any screen, under Robolectric. It checks that a
 * division given as strings keeps its fraction, and that bitmaps written to a file and read back
 * or sampled come out at the expected widths.
 */
package com.tormerex.shop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tormerex.shop.common.util.ArithmeticUtil;
import com.tormerex.shop.common.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** The helpers that no screen calls yet, called as a screen would. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void divisionKeepsTheFraction() {
        // Dividing "10" by "4" must give "2.5", not a whole-number "2".
        assertEquals("2.5", ArithmeticUtil.div("10", "4"));
    }

    @Test
    public void bitmapsAreSampledDownSquareOnesToo() throws Exception {
        // The plain Activity only supplies a Context and a cache folder to write the picture into.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap square = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        File file = BitmapUtils.bmToImageFile(square, activity.getCacheDir().getPath(), "square.png");
        // A 1000-pixel square file, asked for at 250 by 250, comes back 250 wide.
        assertEquals(250, BitmapUtils.getBitmapFromUri(activity, Uri.fromFile(file), 250, 250).getWidth());
        // Reading the same file directly, and sampling the bitmap at rate 2, both halve 1000 to
        // 500.
        assertEquals(500, BitmapUtils.getBitmapFromFile(file).getWidth());
        assertEquals(500, BitmapUtils.samplingRateCompression(square, 2, 0).getWidth());
    }
}
