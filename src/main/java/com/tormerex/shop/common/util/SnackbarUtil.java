/*
 * Shows a temporary message strip at the bottom of the activity's content frame. with, setMessage
 * and setBgColor configure one instance. show then builds a TextView with white text and 14dp
 * padding, adds it to android.R.id.content, and removes it after DURATION milliseconds.
 */
package com.tormerex.shop.common.util;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 底部消息条：在页面内容底部显示一条带背景色的文字，2 秒后移除
 * （没有 design 库，用 TextView 代替 Snackbar）
 */
public class SnackbarUtil {

    /**
     * How long the strip stays on screen, in milliseconds.
     */
    private static final int DURATION = 2000;

    private final View mView;
    private String mMessage = "";
    private int mBgColor = Color.DKGRAY;

    private SnackbarUtil(View view) {
        mView = view;
    }

    /**
     * @param view 页面中的任一控件，消息条显示在它所在页面的底部
     */
    public static SnackbarUtil with(View view) {
        return new SnackbarUtil(view);
    }

    public SnackbarUtil setMessage(String message) {
        mMessage = message;
        return this;
    }

    public SnackbarUtil setBgColor(int color) {
        mBgColor = color;
        return this;
    }

    public void show() {
        // The content frame is a FrameLayout, so the Gravity.BOTTOM FrameLayout params below pin
        // the strip to its bottom edge.
        ViewGroup content = (ViewGroup) mView.getRootView().findViewById(android.R.id.content);
        TextView bar = new TextView(mView.getContext());
        int padding = (int) TypedUtil.getTypedValueInDP(mView.getContext(), 14);
        bar.setPadding(padding, padding, padding, padding);
        bar.setText(mMessage);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(mBgColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The removal is posted on the strip itself. Calling show twice adds two separate strips
        // stacked at the bottom.
        bar.postDelayed(() -> content.removeView(bar), DURATION);
    }
}
