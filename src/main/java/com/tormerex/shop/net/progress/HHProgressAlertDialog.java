/*
 * Builds an AlertDialog whose content is made in code rather than from a layout: a horizontal row
 * holding an indeterminate circular ProgressBar and a text label. The label starts with a loading
 * message, and setLoadingText can replace it.
 */
package com.tormerex.shop.net.progress;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * @description : 网络请求时的加载对话框，圆形进度加一行文字
 */
public class HHProgressAlertDialog extends AlertDialog {

    private TextView loadingText;

    public HHProgressAlertDialog(Context context) {
        super(context);
        // This is 20 dp converted to pixels with the screen density, so density 3.0 gives 60 px.
        // The same value pads the row and sets the gap before the text.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        loadingText = new TextView(context);
        loadingText.setPadding(padding, 0, 0, 0);
        loadingText.setText("加载中...");
        layout.addView(loadingText);
        setView(layout);
    }

    /**
     * This changes the same TextView that was placed in the layout, so it works while the dialog
     * is showing.
     */
    public void setLoadingText(String text) {
        loadingText.setText(text);
    }
}
