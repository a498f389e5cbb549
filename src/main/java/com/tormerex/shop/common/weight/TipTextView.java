/*
 * Adds a badge to a text view: a small solid dot, a larger dot holding short text, or both, drawn
 * over the normal text. setTipOn and setBigTipOn store the flags and text and request a redraw.
 * onDraw then places each badge at the top-right corner, or next to the top compound drawable when
 * that drawable has a positive width. The inner Dot supplies sizes and colors from the display
 * density; init builds it once the superclass constructor has set up the context.
 */
package com.tormerex.shop.common.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.tormerex.shop.R;

/**
 * <p>带角标的TextView</p>
 */

public class TipTextView extends AppCompatTextView {

    /**
     * Badge sizes and colors in pixels, computed once at construction.
     */
    private Dot mDot;

    private boolean mTip;

    private boolean mBigTip;

    /**
     * Text drawn inside the big dot; onDraw uses it only while mBigTip is set.
     */
    private String msg;

    private Paint backgroundPaint;

    private Paint txtPaint;

    public TipTextView(Context context) {
        super(context);
        init();
    }

    public TipTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TipTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDot=new Dot();
        backgroundPaint = new Paint();
        txtPaint=new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTip){
            // By default the small dot sits marginRight plus radius in from the right edge: a 200
            // px view at density 3 gives radius 12 and a center at (179, 30).
            float centerX = getWidth() - mDot.marginRight - mDot.radius;
            float centerY = mDot.marginTop + mDot.radius;
            // Index 1 of getCompoundDrawables is the top drawable. With an icon, the dot's left
            // edge touches the icon's right edge: a 60 px icon in a 200 px view puts the center at
            // 130 + 12 = 142.
            Drawable drawableTop = getCompoundDrawables()[1];
            if (null!=drawableTop) {
                int iconWidth = drawableTop.getIntrinsicWidth();
                if(iconWidth>0){
                    centerX = (getWidth() / 2 + iconWidth / 2) + mDot.radius;
                }
            }
            backgroundPaint.setColor(mDot.backgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
            //抗锯齿
            backgroundPaint.setAntiAlias(true);
            canvas.drawCircle(centerX, centerY, mDot.radius, backgroundPaint);
            // reset returns the paint to its defaults, so the next badge sets color, style and
            // anti-aliasing again.
            backgroundPaint.reset();
        }
        if (mBigTip){
            float centerX = getWidth() - mDot.marginRight - mDot.bigRadius;
            // The big dot uses its own, smaller top margin: at density 3, 9 px plus the 24 px
            // radius puts its center at y 33.
            float centerY = mDot.marginBigTop+ mDot.bigRadius;
            //有顶部图标时大红点靠图标右侧
            Drawable drawableTop = getCompoundDrawables()[1];
            if (null!=drawableTop) {
                int iconWidth = drawableTop.getIntrinsicWidth();
                if(iconWidth>0){
                    // With an icon, the big dot is centered one pixel left of the icon's right
                    // edge, so it overlaps the icon corner.
                    centerX = (getWidth() / 2 + iconWidth / 2)-1;
                }
            }
            backgroundPaint.setColor(mDot.backgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
            //抗锯齿
            backgroundPaint.setAntiAlias(true);
            //文字画笔
            txtPaint.setColor(mDot.txtColor);
            //加粗
            txtPaint.setFakeBoldText(true);
            //居中
            txtPaint.setTextAlign(Paint.Align.CENTER);
            txtPaint.setTextSize(mDot.txtSize);
            //文字垂直居中
            Paint.FontMetricsInt fontMetricsInt = txtPaint.getFontMetricsInt();
            // Subtracting the midpoint of the top and bottom font metrics from centerY gives a
            // baseline that centers the text vertically in the circle.
            float y = centerY - (fontMetricsInt.top + fontMetricsInt.bottom) / 2;
            //绘制背景
            canvas.drawCircle(centerX, centerY, mDot.bigRadius, backgroundPaint);
            //绘制文字
            canvas.drawText(msg, centerX, y, txtPaint);
            txtPaint.reset();
            backgroundPaint.reset();
        }
    }

    public void setTipOn(boolean isOn){
        mTip=isOn;
        invalidate();
    }

    public void setBigTipOn(boolean isOn,String msg){
        mBigTip=isOn;
        this.msg=msg;
        invalidate();
    }

    private class Dot{
        int radius;
        int marginTop;
        int marginBigTop;
        int marginRight;

        int bigRadius;
        int txtSize;
        int txtColor;
        int backgroundColor;

        /**
         * Each value is dp or sp times density, truncated by the int cast: at density 2.75, the 4
         * dp radius is 11 and the 6 dp top margin becomes 16 from 16.5.
         */
        Dot(){
            //密度
            float density = getContext().getResources().getDisplayMetrics().density;
            //px = dp*(dpi/160)
            //字体密度
            float scaledDensity=getResources().getDisplayMetrics().scaledDensity;
            //小红点半径
            radius=(int)(density*4);
            //小红点margin
            marginTop=(int)(density*6);
            marginBigTop=(int)(density*3);
            marginRight=(int)(density*3);

            //大红点半径
            bigRadius=(int)(density*8);

            //文字大小
            txtSize=(int)(scaledDensity*9);
            //文字颜色
            txtColor= getContext().getResources().getColor(R.color.color_FFFFFF);

            //大小红点背景颜色
            backgroundColor=getContext().getResources().getColor(R.color.colorPrimary);

        }
    }
}
