/*
 * Draws a row of square boxes as a PIN or password entry field on top of an EditText whose own
 * text is kept empty. Each typed character is moved into the txt buffer and the field is cleared.
 * onDraw then paints one box per position, with a dot or the plain character for each buffered
 * entry. Box count, colors, sizes and plain-text mode come from the PsdInputBox styleable
 * attributes, and onMeasure stretches or shrinks box size and gap to the width it is given. When
 * the buffer reaches the configured length, the registered OnInputCompleteListener receives the
 * whole string; the delete key and clearAll shrink the buffer and redraw.
 */
package com.tormerex.shop.common.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.tormerex.shop.R;

import java.util.ArrayList;
import java.util.List;

public class PsdInputBox extends AppCompatEditText {


    private Paint rectPaint;
    private Paint textPaint;
    private Paint circlePaint;
    private Rect txtRect;
    /**
     * Box rectangles appended by onDraw in index order; drawText looks up the box for character i
     * with list.get(i).
     */
    private List<Rect> list;
    /**
     * Characters entered so far, the only copy of the input; it stays null until init runs, which
     * is after the superclass constructor.
     */
    private StringBuilder txt;

    private int length;  //密码的长度，默认为6

    private int txtColor; //文字颜色

    private int txtSize; //文字大小

    private int rectNumberColor; //默认矩形边框颜色

    private int rectChooseColor; //选中矩形边框颜色

    private int margin; //矩形间的间距

    /**
     * onMeasure may lower this in place, down to 20 px, so later measures start from the adjusted
     * value.
     */
    private int rectStroke; //矩形的长宽

    private boolean showPsd; //是否显示明文密码

    private OnInputCompleteListener onInputCompleteListener;

    public PsdInputBox(Context context) {
        super(context);
        init();
        initAttrs(context,null);
    }

    public PsdInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttrs(context,attrs);
    }

    public PsdInputBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initAttrs(context,attrs);
    }

    /**
     * Defaults are 6 boxes, 40dp squares, a 5dp gap, 14sp text and dots instead of
     * plain text. Dimension attributes come in pixels already; only the defaults are converted.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        // obtainStyledAttributes accepts a null attribute set, so the one-argument constructor
        // gets every default.
        TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.PsdInputBox);
        txtColor=typedArray.getColor(R.styleable.PsdInputBox_txtColor,Color.BLUE);
        rectNumberColor=typedArray.getColor(R.styleable.PsdInputBox_rectNumberColor,Color.GRAY);
        rectChooseColor=typedArray.getColor(R.styleable.PsdInputBox_rectChooseColor,Color.BLUE);
        txtSize=typedArray.getDimensionPixelSize(R.styleable.PsdInputBox_txtSize,sp2px(context,14));
        margin=typedArray.getDimensionPixelSize(R.styleable.PsdInputBox_margin,dip2px(context,5));
        rectStroke=typedArray.getDimensionPixelSize(R.styleable.PsdInputBox_rectStroke,dip2px(context,40));
        length=typedArray.getInteger(R.styleable.PsdInputBox_length,6);
        showPsd=typedArray.getBoolean(R.styleable.PsdInputBox_showPsd,false);

        // The TypedArray must be recycled once read; by this point every value has already been
        // copied into fields.
        typedArray.recycle();
    }

    private void init() {
        rectPaint = new Paint();
        textPaint = new Paint();
        circlePaint=new Paint();
        txtRect = new Rect();
        txt=new StringBuilder();
        list = new ArrayList<Rect>();
        //去掉点击的背景
        setBackgroundDrawable(null);
        //设置密码不可选 即不显示复制，全选等操作
        setLongClickable(false);
        setTextIsSelectable(false);
        //隐藏系统的光标
        setCursorVisible(false);
        //延迟获取焦点并弹出键盘
        new Handler().postDelayed(() -> {
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(this, 0);
        },400);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int size=MeasureSpec.getSize(heightMeasureSpec);
        int height = size;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        //调整矩形大小
        while (width() > widthSize) {
            if (rectStroke<=20&&margin<=10)break;
            if (rectStroke>20)rectStroke--;
            if (margin>10)margin--;
        }
        // Then widens only the gap until the row spans at least widthSize - 10. For example, 6
        // boxes of 120 px with a 15 px gap make 825 px, and each step adds 7 px (length + 1 gaps),
        // so for 1080 px the gap ends at 50 and the row at 1070.
        while (width() < widthSize-10) {
            margin++;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height =size;
                break;
            case MeasureSpec.AT_MOST:
                // Wrap-content height is one box plus the top gap where drawing starts and an
                // equal gap below.
                height = rectStroke+margin*2;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        setMeasuredDimension(widthSize, height);
    }

    private int width(){
        // Total row width: length boxes and length + 1 gaps, one before each box and one after the
        // last.
        return length * (margin + rectStroke)+margin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Box i spans from i*(side+gap)+gap to (i+1)*(side+gap) horizontally and from gap to
        // side+gap vertically; with side 120 and gap 15, box 1 runs from x 150 to 270.
        for (int i = 0; i < length; i++) {
            //绘制正方形
            Rect rect = new Rect(i*(rectStroke+margin)+margin, margin, (i+1)*(rectStroke+margin), rectStroke+margin);

            Log.d("Rect--->", "left:" + (i*(rectStroke+margin)+margin) + "top:" + margin + "right:" + (i+1)*(rectStroke+margin) + "bottom:" + (rectStroke+margin));
            list.add(rect);

            // Boxes with index up to the buffer length, meaning the filled ones plus the next one
            // to fill, get the chosen color with a 2 px stroke; with 2 characters entered, boxes
            // 0, 1 and 2 are highlighted.
            if (txt.length()>=i){
                drawChooseBorder(2, rect, canvas);
            }else {
                drawDefaultBorder(1,rect,canvas);
            }

        }
        //绘制文字
        if (txt!=null){
            // Each buffered character is drawn into the box of the same index.
            for (int i = 0; i < txt.length(); i++) {
                drawText(canvas,list.get(i),txt.substring(i,i+1));
            }
        }
    }

    /**
     * 绘制文字
     * @param canvas
     * @param rect
     * @param str
     */
    private void drawText(Canvas canvas, Rect rect, String str) {
        // In plain-text mode the baseline is centerY minus the midpoint of the font's top and
        // bottom metrics, which centers the glyph vertically, and x is moved left by txtSize/3 to
        // roughly center one character; otherwise a dot of radius txtSize/3 is drawn with
        // circlePaint, whose settings are never changed after creation.
        if (showPsd){
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(txtColor);
            textPaint.setTextSize(txtSize);
            textPaint.getTextBounds(str, 0, 1, txtRect);
            Log.d("Rect--->drawText", "x:" + rect.centerX() + "y:" + rect.centerY());
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            int baseline = rect.centerY() - (fontMetricsInt.top + fontMetricsInt.bottom) / 2;
            canvas.drawText(str, rect.centerX() - (txtSize/3),baseline , textPaint);
        }else {
            //绘制圆点
            canvas.drawCircle(rect.centerX(), rect.centerY(), txtSize/3, circlePaint);
        }

    }


    private void drawDefaultBorder(float strokeWidth,Rect rect,Canvas canvas) {
        rectPaint.setColor(rectNumberColor);
        rectPaint.setStrokeWidth(strokeWidth);
        rectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, rectPaint);
    }

    /**
     * rectPaint is shared with drawDefaultBorder, so each call sets color, width and style before
     * drawing.
     */
    private void drawChooseBorder(float strokeWidth,Rect rect,Canvas canvas){
        rectPaint.setColor(rectChooseColor);
        rectPaint.setStrokeWidth(strokeWidth);
        rectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, rectPaint);
    }

    /**
     * 当焦点变化
     * @param focused
     * @param direction
     * @param previouslyFocusedRect
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        Log.e("onFocusChanged: ",focused+"" );
    }

    /**
     * 当文本前后变化时，在这可以监听得到，借助StringBuilder txt来拼接最终的输入文本
     * @param text
     * @param start
     * @param lengthBefore
     * @param lengthAfter
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // txt is null while the superclass constructor is still running, so text changes before
        // init are ignored.
        if (txt!=null){
            // Example with length 6: five characters are buffered and the user types 7, so it is
            // appended to make six and the listener gets the full string.
            boolean isInputComplete=false;
            // Text is appended only while the buffer is short of length. Clearing the field
            // afterwards re-enters this method with empty text, which appends nothing and cannot
            // fire the listener a second time.
            if (txt.length()<length) {
                isInputComplete=true;
                txt.append(text);
            }
            //清空文本，防止密码长度变长
            if (text.toString().length()!=0)setText("");
            //回调输入完成接口
            if (isInputComplete&&txt.length()==length&&onInputCompleteListener!=null)onInputCompleteListener.onInputComplete(txt.toString());

        }
    }

    //删除键监听事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete removes only the last buffered character and redraws; the event is still passed
        // on to the superclass.
        if (keyCode== KeyEvent.KEYCODE_DEL&&txt.length()>0){
            txt.delete(txt.length()-1,txt.length());
            //刷新界面
            invalidate();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void closeKeybord(){
        // Hides the soft keyboard for this view's window and leaves the buffer as it is.
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(),0);
    }

    /**
     * 单位进行dp转换为pix
     * @param context
     * @param dpValue
     * @return
     */
    private int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 5 dp at density 2.75 is
        // 13.75, becomes 14.25, then 14.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 单位进行sp转换为pix
     * @param context
     * @param spValue
     * @return
     */
    private int sp2px(Context context, float spValue) {
        // Same rounding, but scaledDensity follows the user's font-size setting, so sp sizes grow
        // with larger system text.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 输入完成回调接口
     */
    public interface OnInputCompleteListener{
        /**
         * Receives the buffer contents once they reach the configured length.
         */
        void onInputComplete(String psd);
    }

    /**
     * 设置输入完成回调接口
     * @param onInputCompleteListener
     */
    public void setOnInputCompleteListener(OnInputCompleteListener onInputCompleteListener) {
        this.onInputCompleteListener = onInputCompleteListener;
    }

    /**
     * 清空密码框
     */
    public void clearAll() {
        // Empties the buffer and redraws only when something was entered; the listener is not
        // called.
        if (txt.length()!=0){
            txt.delete(0,txt.length());
            invalidate();
        }
    }


}
