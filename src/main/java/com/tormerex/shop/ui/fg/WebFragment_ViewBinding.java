/*
 * Connects the WebFragment's view fields to the views in its layout and releases them again
 * through Butter Knife's Unbinder. The constructor looks up each id in the inflated source view
 * and fails with a message naming the field if the view is missing or has the wrong type; unbind
 * then clears the same eight fields and the target reference.
 */
package com.tormerex.shop.ui.fg;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tormerex.shop.R;
import com.tormerex.shop.common.weight.ProgressWebView;
import com.tormerex.shop.common.weight.VpSwipeRefreshLayout;

public class WebFragment_ViewBinding implements Unbinder {
    private WebFragment target;

    @UiThread
    public WebFragment_ViewBinding(WebFragment target, View source) {
        this.target = target;

        target.indexPadding = Utils.findRequiredViewAsType(source, R.id.index_padding, "field 'indexPadding'", RelativeLayout.class);
        target.web = Utils.findRequiredViewAsType(source, R.id.web, "field 'web'", ProgressWebView.class);
        target.error404 = Utils.findRequiredViewAsType(source, R.id.error_404, "field 'error404'", LinearLayout.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", VpSwipeRefreshLayout.class);
        target.mErrorBg404 = Utils.findRequiredViewAsType(source, R.id.error_bg_404, "field 'mErrorBg404'", ImageView.class);
        // mFgWebStatus is declared as a plain View, so it is bound without a type check.
        target.mFgWebStatus = Utils.findRequiredView(source, R.id.fg_web_status, "field 'mFgWebStatus'");
        target.mFgWebLoading = Utils.findRequiredViewAsType(source, R.id.fg_web_loading, "field 'mFgWebLoading'", ProgressBar.class);
        target.mOutTime = Utils.findRequiredViewAsType(source, R.id.web_out_time, "field 'mOutTime'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WebFragment target = this.target;
        // A second unbind throws because the first call nulls target; clearing the fields means
        // the fragment stops referencing its views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.indexPadding = null;
        target.web = null;
        target.error404 = null;
        target.swipeRefresh = null;
        target.mErrorBg404 = null;
        target.mFgWebStatus = null;
        target.mFgWebLoading = null;
        target.mOutTime = null;
    }
}
