package com.tormerex.shop.common.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

/**
 * countDown 发送验证码后按钮的时间倒数方法,可主动停止时间倒数
 */

public abstract class CountDownUtil {

    /**
     * Counts in whole units: every step subtracts the interval and waits interval * 1000 ms, so
     * both constructor values are in seconds.
     */
    private static final int MSG = 1;
    private final int mSecondsInFuture;
    private final int mCountdownInterval;
    private int mResidueTime;
    private boolean mCancelled = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG:
                    // A message already being handled when cancel runs still ends here, so no tick
                    // or finish follows a cancel.
                    if (mCancelled) {
                        return;
                    }
                    mResidueTime = mResidueTime - mCountdownInterval;

                    // With a total of 60 and an interval of 1, the ticks report 60 down to 1, and
                    // the finish comes when the count reaches 0.
                    if (mResidueTime <= 0) {
                        onFinish();
                    } else {
                        onTick(mResidueTime);
                        sendEmptyMessageDelayed(MSG, mCountdownInterval * 1000);
                    }
                    break;

                default:
                    break;
            }

        }

    };


    public CountDownUtil(int secondsInFuture, int countDownInterval) {
        mSecondsInFuture = secondsInFuture;
        mCountdownInterval = countDownInterval;
    }


    /**
     * 取消倒计时
     */
    public void cancel() {
        mCancelled = true;
        mHandler.removeMessages(MSG);
    }


    /**
     * 开始倒计时
     */
    public void start() {
        // start() restarts from the full time; a pending tick of a running countdown is removed,
        // so only one chain of ticks runs.
        mCancelled = false;
        mHandler.removeMessages(MSG);
        mResidueTime = mSecondsInFuture;

        if (mResidueTime <= 0) {
            onFinish();
            return;
        }

        onStart();
        onTick(mResidueTime);

        mHandler.sendEmptyMessageDelayed(MSG, mCountdownInterval * 1000);
    }

    /**
     * 倒计时间隔触发
     *
     * @param secondsUntilFinished 剩余时间
     */
    public abstract void onTick(int secondsUntilFinished);

    /**
     * 倒计时开始时触发
     */
    public abstract void onStart();

    /**
     * 定时器完成
     */
    public abstract void onFinish();

}
