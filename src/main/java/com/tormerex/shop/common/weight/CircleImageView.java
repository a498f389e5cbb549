/*
 * Draws the image into an offscreen layer, then erases everything outside a centered circle whose
 * diameter is the view's shorter side. onSizeChanged rebuilds the circle for each new size, and
 * onDraw applies it.
 */
package com.tormerex.shop.common.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：图片居中裁剪后只显示中间的圆
 */
public class CircleImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        // 圆以外的区域被清除
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Inverse fill makes the path cover the area outside the circle, which the CLEAR paint
        // then erases.
        mPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPath.reset();
        // For a 200x100 view the circle is centered at (100, 50) with radius 50.
        mPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clearing inside a separate layer erases only this view's pixels, not what the parent
        // drew behind it.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
        canvas.restoreToCount(layer);
    }
}
