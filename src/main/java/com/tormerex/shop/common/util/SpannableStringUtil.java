/*
 * Builds styled text step by step on one shared instance. setString starts a new
 * SpannableStringBuilder, the setters attach spans over [start, end) ranges, and
 * getSpannableBuilder returns the result, so every setter must come after setString. setClickable
 * captures the callback set before it, so setSpannableStringCallBack has to be called first.
 * Because all callers share one instance, a setString from another caller replaces the text being
 * built. closeSpannableString drops the held text and callback.
 */
package com.tormerex.shop.common.util;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

/**
 * 富文本拼装：setString 开始一段新文字，之后按区间 [start, end) 加样式，getSpannableBuilder 取结果
 */
public class SpannableStringUtil {

    public interface SpannableStringCallBack {
        /**
         * 可点击的文字被点击
         */
        void onClick();
    }

    /**
     * The single instance returned by getInstance; every caller shares its builder and callback.
     */
    private static SpannableStringUtil sInstance;

    private SpannableStringBuilder mBuilder;
    private SpannableStringCallBack mCallBack;

    private SpannableStringUtil() {
    }

    public static SpannableStringUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SpannableStringUtil();
        }
        return sInstance;
    }

    public SpannableStringUtil setString(String str) {
        // Replaces any builder in progress, so spans added before this call are not carried over.
        mBuilder = new SpannableStringBuilder(str);
        return this;
    }

    /**
     * 文字大小，单位像素
     */
    public SpannableStringUtil setAbsoluteSize(int size, int start, int end) {
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the style from spreading onto text inserted later at
        // either edge. Indexes count characters: on "abcde", (1, 3) styles "bc".
        mBuilder.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableStringUtil setForegroundColor(int color, int start, int end) {
        mBuilder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableStringUtil setUnderline(int start, int end) {
        mBuilder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * 点击回调，供之后的 setClickable 使用
     */
    public SpannableStringUtil setSpannableStringCallBack(SpannableStringCallBack callBack) {
        mCallBack = callBack;
        return this;
    }

    /**
     * 区间内文字可点击，点击时调用当前设置的回调
     *
     * @param textView  显示这段文字的控件（设置点击处理）
     * @param underline 可点击文字是否带下划线
     */
    public SpannableStringUtil setClickable(TextView textView, boolean underline, int start, int end) {
        // The callback is copied into a final local, so this span keeps calling the callback set
        // at this moment, even if setSpannableStringCallBack or closeSpannableString changes the
        // field later.
        final SpannableStringCallBack callBack = mCallBack;
        mBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (callBack != null) {
                    callBack.onClick();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // The parent sets the link colour and underline first; this line then replaces the
                // underline with the flag.
                ds.setUnderlineText(underline);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod passes touches to ClickableSpan.onClick; without it, taps on the span
        // do nothing. The transparent highlight hides the colour flash on the tapped text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        return this;
    }

    public SpannableStringBuilder getSpannableBuilder() {
        return mBuilder;
    }

    /**
     * 页面销毁时调用，释放持有的文字与回调
     */
    public void closeSpannableString() {
        // Clearing the fields drops the references held by the shared instance. Spans already
        // attached to a TextView keep their own reference to the callback.
        mBuilder = null;
        mCallBack = null;
    }
}
