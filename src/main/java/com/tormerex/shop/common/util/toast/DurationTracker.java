/*
 * Waits out a Toast's display time plus a margin, then reports completion through OnToastFinished.
 * Each call to trackToastDuration builds and starts its own CountDownTimer.
 */
package com.tormerex.shop.common.util.toast;

import android.os.CountDownTimer;

/**
 * 用户提供延时倒数计时器，用户自定义Toast的显示时间
 *
 */
public class DurationTracker {

    /**
     * 一秒
     */
    private static final int IN_SECONDS = 1000;
    /**
     * 2s  用于自定义Toast
     */
    private static final int LENGTH_SHORT = 2 * IN_SECONDS;
    /**
     * 3.5s  用于自定义Toast
     */
    private static final int LENGTH_LONG = 3500;

    /**
     * 延迟时长
     */
    private static final int EXTRA_DELAY = 500;
    /**
     * 计时器
     */
    private CountDownTimer countDownTimer;
    /**
     * Toast的显示时间
     */
    private int duration;
    /**
     * Optional; when it is null the timer still runs but nothing is reported.
     */
    private OnToastFinished onToastFinished;


    /**
     * 根据时间间隔，跟踪用户自定义的Toast显示时长
     *
     * @param duration       提示时长
     * @param onToastFinished 完成提示的回调
     */
    public DurationTracker(int duration, OnToastFinished onToastFinished) {

        this.duration = duration;
        this.onToastFinished = onToastFinished;
    }

    /**
     * 跟踪Toast提示时长
     */
    public void trackToastDuration() {
        // The duration is in milliseconds, plus a 500 ms margin, so 2000 becomes 2500. Ticks
        // arrive every second and are ignored. CountDownTimer posts to a Handler, so this must be
        // called on a thread with a Looper, such as the main thread.
        countDownTimer = new CountDownTimer(duration + EXTRA_DELAY, IN_SECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                //用户自定义不处理
            }

            @Override
            public void onFinish() {
                if (onToastFinished != null)
                    onToastFinished.onToastFinished();
            }
        };
        countDownTimer.start();
    }
}
