/*
 * Keeps a clear icon in the right compound-drawable slot in step with focus and text, and empties
 * the field when a touch ends over that icon. Focus and text callbacks both go through
 * setClearIconVisible, which swaps only the right slot.
 */
package com.tormerex.shop.common.weight;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 带清除按钮的输入框：获得焦点且有内容时右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable mClearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        int size = getLineHeight();
        // setCompoundDrawables uses the drawable's existing bounds, so they are set here to one
        // line height.
        mClearDrawable.setBounds(0, 0, size, size);
        setClearIconVisible(false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The parent constructor sets the text before the icon exists.
        if (mClearDrawable != null) {
            setClearIconVisible(hasFocus() && text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 抬起点落在清除图标上时清空
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()
                && event.getX() < getWidth() - getPaddingRight()) {
            // The accepted x range is the column the icon occupies, because totalPaddingRight
            // includes the icon and its padding. With width 500, paddingRight 10 and a 40-pixel
            // icon, touches between 450 and 490 clear the field. setText then fires onTextChanged,
            // which hides the icon.
            setText("");
        }
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible(boolean visible) {
        // Indices 0 to 3 are left, top, right and bottom, so the other three slots are kept as
        // they were.
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }
}
