/*
 * Runs the launch sequence under Robolectric, with Device.server() started first. On a first run
 * the splash pager shows four guide pages, and reaching the last one starts a countdown that opens
 * MainActivity. On later runs the start_splash flag hides the pager, and the countdown runs at
 * once and opens the main screen only once. The last test covers tab switching by tap and by
 * MainMessage, hiding after recreation, and the double-back exit.
 */
package com.tormerex.shop;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.model.msg.MainMessage;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as a device runs it, against the shop server stand-in: the launcher screen
 * with its guide on first run, the countdown on the last guide page, then the main screen with
 * its tabs. Run alone, it is the start command: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashGuideThenCountdownOpensMain() throws Exception {
        Device.server();
        Activity splash = Device.launch();
        assertTrue(splash instanceof SplashActivity);
        Device.print(splash);

        ViewPager pager = splash.findViewById(R.id.splash_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four pages; moving there starts the countdown.
        pager.setCurrentItem(3);
        Device.idle(0);
        Device.print(splash);
        // 3100 ms covers the three-second countdown with a small margin.
        Device.idle(3100);

        Activity main = Device.next(splash);
        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
        Device.print(main);
        // The tab group holds five buttons.
        assertEquals(5, ((RadioGroup) main.findViewById(R.id.main_group)).getChildCount());
    }

    @Test
    public void laterRunsCountDownAndOpenMainOnce() throws Exception {
        Device.server();
        // Setting start_splash before launch marks the guide as already seen.
        SPUtil.put(RuntimeEnvironment.getApplication(), "start_splash", true);
        Activity splash = Device.launch();
        TextView text = splash.findViewById(R.id.splash_text);
        assertEquals(View.GONE, splash.findViewById(R.id.splash_pager).getVisibility());
        // The countdown label reads 3 right after launch.
        assertEquals("跳过 3", text.getText().toString());
        Device.idle(3100);
        assertTrue(Device.next(splash) instanceof MainActivity);
        // Tapping skip after the countdown has already opened the main screen starts nothing more.
        text.performClick();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void tabsOpenShopPagesMainMessageSwitchesAndBackTwiceExits() throws Exception {
        Device.server();
        MainActivity main = Device.main();
        Device.click(main, R.id.find);
        assertEquals("http://www.shop.example/wx_find/article", url(main, "findFragment"));
        // Posting MainMessage(2) switches to the play tab, just as tapping its button would.
        EventBus.getDefault().post(new MainMessage(2));
        Device.idle(0);
        assertTrue(((RadioButton) main.findViewById(R.id.play)).isChecked());
        assertEquals("http://www.shop.example/wx_fun/fun", url(main, "playFragment"));

        // once the system has recreated the screen, a tab switch still hides the page shown before
        Device.click(main, R.id.index);
        // Device.recreate returns the rebuilt activity, which replaces main for the rest of the
        // test.
        main = (MainActivity) Device.recreate();
        Device.click(main, R.id.find);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("indexFragment").isHidden());
        url(main, "findFragment");

        // The first back press only warns, and a second press right after it finishes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", Device.toast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * Asserts that the tab's fragment is visible, then returns the url argument it was created
     * with.
     */
    private static String url(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(fragment.isVisible());
        return fragment.getArguments().getString("url");
    }
}
