package com.tormerex.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.stub.ShopServer;
import com.tormerex.shop.ui.act.MainActivity;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts screens the way a device does (the manifest's launcher, then
 * each activity that a screen starts) and prints what a screen shows.
 */
public final class Device {

    private static ShopServer sServer;
    private static Path sStorage;
    /** The started screens, the one on top first; only the top one is resumed. */
    private static final Deque<ActivityController<? extends Activity>> sStack = new ArrayDeque<>();

    private Device() {
    }

    /**
     * The shop server stand-in, started once on the port that the JVM's http proxy setting names
     * and set back to its seed state for each caller.
     */
    public static ShopServer server() throws IOException {
        if (sServer == null) {
            sServer = ShopServer.start(Integer.getInteger("http.proxyPort"));
        }
        sServer.reset();
        return sServer;
    }

    /** Starts the activity that the manifest names as launcher, as the home screen would. */
    public static Activity launch() throws ClassNotFoundException {
        sStack.clear();
        // a new process: screens of an earlier start no longer get the app's messages
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // the app's external files folder stays where it was when the process started, as
        // APPFilePath and the FileProvider keep it
        if (sStorage == null) {
            sStorage = Environment.getExternalStoragePublicDirectory(null).toPath();
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(sStorage);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** The app's start on a later run: the launcher screen's countdown, then the main screen. */
    public static MainActivity main() throws Exception {
        SPUtil.put(RuntimeEnvironment.getApplication(), "start_splash", true);
        Activity splash = launch();
        idle(3100);
        return (MainActivity) next(splash);
    }

    /** Logs in from the main screen's "my" tab, as a user would, and comes back when the login screen has closed. */
    public static void login(Activity main, String tel, String password) throws Exception {
        click(main, R.id.my);
        press(DialogInterface.BUTTON_POSITIVE);
        Activity login = next(main);
        ((TextView) login.findViewById(R.id.input_phone_number)).setText(tel);
        ((TextView) login.findViewById(R.id.login_input_password)).setText(password);
        click(login, R.id.commit_button);
        waitUntil(login::isFinishing);
    }

    /**
     * Adds a user with the phone and password to the shop server, logs in and waits on the My tab
     * until the user's info has come; returns the uid.
     */
    public static String myTab(ShopServer server, Activity main, String tel, String password) throws Exception {
        String uid = server.addUser(tel, password);
        login(main, tel, password);
        click(main, R.id.my);
        TextView name = main.findViewById(R.id.fg_my_two_name);
        waitUntil(() -> ("用户" + tel.substring(7)).equals(name.getText().toString()));
        return uid;
    }

    /** The support alert dialog shown last that is still showing, or null. */
    public static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Clicks a view of a screen, as a user's tap, and lets the main thread run what it posted. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Presses a button of the alert dialog shown last, as a user would. */
    public static void press(int which) {
        alert().getButton(which).performClick();
        idle(0);
    }

    /** The message of a support alert dialog. */
    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Starts the activity that an intent names through its whole start-up; the screen under it
     * is paused and stopped, as on a device.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!sStack.isEmpty()) {
            sStack.peek().pause().stop();
        }
        sStack.push(Robolectric.buildActivity(type, intent));
        sStack.peek().setup();
        idle(0);
        return sStack.peek().get();
    }

    /** The system recreates the top screen, as on a rotation; returns the new one. */
    public static Activity recreate() {
        sStack.peek().recreate();
        idle(0);
        return sStack.peek().get();
    }

    /** Starts the screen that the given one asked for last, or returns null when it asked for none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    /** Lets the main thread run what is due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ActivityController<? extends Activity> top = sStack.peek();
        sStack.removeIf(controller -> {
            if (!controller.get().isFinishing()) {
                return false;
            }
            if (controller == top) {
                controller.pause().stop();
            }
            controller.destroy();
            return true;
        });
        if (top != null && top != sStack.peek() && !sStack.isEmpty()) {
            sStack.peek().restart().resume();
        }
    }

    /** Runs the main thread until the condition holds, while the app's requests go on in the background. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; last toast: " + toast());
            }
            Thread.sleep(10);
            idle(50);
        }
    }

    /** The text of the toast shown last. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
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
