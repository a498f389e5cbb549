package com.tormerex.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts screens the way a device does (the manifest's launcher, then
 * each activity that a screen starts) and prints what a screen shows.
 */
public final class Device {

    private Device() {
    }

    /** Starts the activity that the manifest names as launcher, as the home screen would. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Starts the activity that an intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Starts the screen that the given one asked for last, or returns null when it asked for none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    /** Lets the main thread run what is due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prints the visible views of a screen: texts, images and web pages, indented by depth. */
    public static String print(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        print(activity.getWindow().getDecorView(), 0, out);
        System.out.print(out);
        return out.toString();
    }

    private static void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        int inner = depth;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = ((TextView) view).getText().toString();
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            line = "[" + ((TextView) view).getHint() + "]";
        } else if (view instanceof WebView) {
            line = "page " + ((WebView) view).getUrl();
        } else if (view instanceof ImageView) {
            line = "image";
        }
        if (line != null) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(view.getClass().getSimpleName()).append(": ").append(line).append('\n');
            inner++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), inner, out);
            }
        }
    }
}
