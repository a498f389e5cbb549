/*
 * Stops the refresh layout from taking a gesture once it turns out to be horizontal, so a
 * horizontally scrolling child keeps it. The start point is recorded on each down event, and the
 * horizontal verdict holds until the next down.
 */
package com.tormerex.shop.common.weight;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 下拉刷新：横向滑动不拦截，留给ViewPager等横向滑动的子控件
 */
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int mTouchSlop;
    private float mStartX;
    private float mStartY;
    //本次手势是否为横向滑动
    private boolean mHorizontalDrag;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                mHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is judged horizontal, later moves are never intercepted, even if
                // they drift vertically.
                if (mHorizontalDrag) {
                    return false;
                }
                float distanceX = Math.abs(ev.getX() - mStartX);
                float distanceY = Math.abs(ev.getY() - mStartY);
                // The move must pass the touch slop and be wider than it is tall. With a slop of
                // 8, dx 20 and dy 5 counts as horizontal, while dx 6 does not.
                if (distanceX > mTouchSlop && distanceX > distanceY) {
                    mHorizontalDrag = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
