/*
 * Draws a code of four random letters over three random lines, and lets callers check typed input
 * against it. After a reset, the first onDraw generates each letter, line and paint and caches
 * them in the arrays and in mAuthCodeStr. Later draws replay that cache, so the code stays the
 * same across redraws. refresh, which is also bound to clicks, clears the string so that the next
 * draw builds a new code. onMeasure must run before drawing, since it sets the width and height
 * used for line ends and the range of letter sizes.
 */
package com.tormerex.shop.common.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.tormerex.shop.common.util.TypedUtil;

import java.util.Random;

/**
 * Description:由随机字母组成的自定义验证码组件
 */
public class AuthCodeView extends View {

    private Builder mBuilder;
    private Paint[] mWordPaint;
    private Paint[] mLinePaint;
    private Point[] mLinePoint;
    private Paint mPointPaint;
    private StringBuilder mAuthCodeStr;
    private boolean mDraw;
    private int mWidth;
    private int mHeight;


    public AuthCodeView(Context context) {
        super(context);
        init();
    }

    public AuthCodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AuthCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after the View constructor, so the inner Builder can read getContext(). The arrays are
     * sized from the Builder's counts, with two points per line: 3 lines give 6 points.
     */
    private void init() {
        mBuilder = new Builder();
        mAuthCodeStr = new StringBuilder();
        mWordPaint = new Paint[mBuilder.authCodeNumber];
        mLinePaint = new Paint[mBuilder.authCodeLineNumber];
        mLinePoint = new Point[mBuilder.authCodeLineNumber * 2];
        mPointPaint = new Paint();
        mDraw = true;
        setOnClickListener(v->refresh());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // mWidth / authCodeNumber is integer division. A width of 400 and a padding of 10 give
        // 400/4 - 10 = 90 as the upper size bound, which is raised to authCodeSize if it is
        // smaller.
        mBuilder.authCodeMaxSize = (int) (mWidth / mBuilder.authCodeNumber - mBuilder.authCodePadding);
        if (mBuilder.authCodeMaxSize < mBuilder.authCodeSize) {
            mBuilder.authCodeMaxSize = mBuilder.authCodeSize;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDraw) {
            // Lines must be drawn before letters. drawLine chooses between generating and
            // replaying by whether mAuthCodeStr is full, and the string only fills once drawWord
            // has appended every letter in this pass. Swapped loops would replay stale line slots
            // after a refresh, or null slots on the first draw.
            for (int i = 0; i < mBuilder.authCodeLineNumber; i++) {
                drawLine(canvas, i);
            }
            for (int i = 0; i < mBuilder.authCodeNumber; i++) {
                drawWord(canvas, i);
            }
        }
    }

    private void drawWord(Canvas canvas, int i) {
        String txt;
        Random random = new Random();
        Paint paint = new Paint();
        // Generating assumes the calls arrive in index order 0 to 3 after a reset, so letter i
        // lands at position i of the string. Replay reads it back by that same index.
        if (mAuthCodeStr.length() < mBuilder.authCodeNumber) {
            // 65 plus 0 to 25 gives an uppercase A to Z, then half the time lowercased; the letter
            // is drawn as it is stored.
            txt = String.valueOf((char) (random.nextInt(26) + 65));
            txt = random.nextBoolean() ? txt : txt.toLowerCase();
            randomTextStyle(paint);
            mAuthCodeStr.append(txt);
            mWordPaint[i] = paint;
        } else {
            txt = String.valueOf(mAuthCodeStr.charAt(i));
            paint = mWordPaint[i];
        }

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Centers the text vertically: the view's own middle (the canvas is in view coordinates)
        // minus the midpoint of the font's top and bottom gives the baseline.
        int baseline = getHeight() / 2 - (fontMetrics.top + fontMetrics.bottom) / 2;
        // x steps by the padding plus the default size, not the random size. With a padding of 10
        // and a size of 28, the letters start at 38, 76, 114 and 152.
        canvas.drawText(txt, (mBuilder.authCodePadding + mBuilder.authCodeSize) * (i + 1), baseline, paint);
    }

    private void drawLine(Canvas canvas, int i) {
        Random random = new Random();
        Point point0 = new Point();
        Point point1 = new Point();
        Paint linePaint = new Paint();
        if (mAuthCodeStr.length() < mBuilder.authCodeNumber) {
            linePaint.setColor(randomColor(random));
            linePaint.setStrokeWidth(1);
            // Random.nextInt throws on a bound of 0, so this needs a measured width and height
            // above zero.
            point0.x = random.nextInt(mWidth);
            point0.y = random.nextInt(mHeight);
            point1.x = random.nextInt(mWidth);
            point1.y = random.nextInt(mHeight);
            mLinePoint[i * 2] = point0;
            mLinePoint[i * 2 + 1] = point1;
            mLinePaint[i] = linePaint;
        } else {
            point0 = mLinePoint[i * 2];
            point1 = mLinePoint[i * 2 + 1];
            linePaint = mLinePaint[i];
        }

        canvas.drawLine(point0.x, point0.y, point1.x, point1.y, linePaint);
    }


    private int randomColor(Random random) {
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);
        return Color.rgb(red, green, blue);
    }

    private void randomTextStyle(Paint paint) {
        Random random = new Random();
        paint.setColor(randomColor(random));
        paint.setFakeBoldText(random.nextBoolean());
        // 最大字号被限制为不小于默认字号，两者相等时不再随机
        int sizeRange = (int) (mBuilder.authCodeMaxSize - mBuilder.authCodeSize);
        paint.setTextSize((sizeRange > 0 ? random.nextInt(sizeRange) : 0) + mBuilder.authCodeSize);
        // nextFloat returns a value from 0 up to but not including 1, so after the random sign the
        // skew lies strictly between -1 and 1.
        float skew = random.nextFloat();
        paint.setTextSkewX(random.nextBoolean() ? skew : -skew);
    }


    private class Builder {
        private int authCodeNumber;
        private float authCodeSize;
        private int authCodeBackgroundColor;
        private int authCodeLineNumber;
        private int authCodePointNumber;
        private float authCodeMaxSize;
        private float authCodePadding;

        /**
         * The defaults are four letters and three lines, with the text size and padding taken from
         * TypedUtil for 14 and 5.
         */
        public Builder() {
            authCodeNumber = 4;
            authCodeSize = TypedUtil.getTypedValueInSP(getContext(), 14);
            authCodeBackgroundColor = Color.GRAY;
            authCodeLineNumber = 3;
            authCodePointNumber = 50;
            authCodePadding = TypedUtil.getTypedValueInDP(getContext(), 5);
        }
    }

    /**
     * 刷新验证码
     */
    public void refresh() {
        mDraw = true;
        // Emptying the string makes the next onDraw regenerate the lines, letters and paints, and
        // invalidate schedules that draw.
        mAuthCodeStr.delete(0, mAuthCodeStr.length());
        invalidate();
    }

    /**
     * 验证
     */
    public boolean distinguishMate(String code) {
        // Case-sensitive comparison; code must not be null, because equals is called on it.
        return code.equals(mAuthCodeStr.toString());
    }

    /**
     * 验证
     */
    public boolean mate(String code) {
        // Same comparison ignoring case, so "aB" matches "Ab".
        return code.equalsIgnoreCase(mAuthCodeStr.toString());
    }
}
