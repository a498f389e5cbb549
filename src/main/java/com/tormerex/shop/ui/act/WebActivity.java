/*
 * Hosts a WebFragment that shows the page named by the intent's "url" extra, with a toolbar whose
 * title and visibility the fragment can drive. onCreate adds the fragment once, or finds the
 * restored one by tag, and passes it the URL as an argument. It listens for title text and
 * visibility changes from the page only when no "title_str" extra is given. Other hooks act on URL
 * prefixes: leaving the order-confirmation page finishes the activity, and backing out of the
 * order list or gift-sending page posts a "close_x_main" event on EventBus. Activity results are
 * forwarded to the Tencent SDK with the app-wide listener held by MyApp.
 */
package com.tormerex.shop.ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.tormerex.shop.R;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.interf.OnWebTitleInfoListener;
import com.tormerex.shop.ui.fg.WebFragment;
import com.tencent.tauth.Tencent;

import org.greenrobot.eventbus.EventBus;

/**
 * 显示商城内页web界面
 */
public class WebActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.fragment_web_view)
    LinearLayout fragmentContain;
    private WebFragment mWebFragment;
    private FragmentManager mFragmentManager;
    private String mUrl;
    private String mTitleStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
        // After a restore the fragment manager has already re-added the fragment, so it is looked
        // up by the same "webFragment" tag instead of being added again, which would stack two
        // copies in the container.
        if (savedInstanceState == null) {
            if (mWebFragment == null) {
                mWebFragment = new WebFragment();
            }
            mFragmentManager.beginTransaction().add(R.id.fragment_web_view, mWebFragment, "webFragment").commit();
        } else {
            mWebFragment = (WebFragment) mFragmentManager.findFragmentByTag("webFragment");
        }
        mUrl = getIntent().getStringExtra("url");
        mTitleStr = getIntent().getStringExtra("title_str");
        Bundle bundle = new Bundle();
        // The tag lookup can return null after a restore, and in that case neither the URL nor the
        // listener is passed on.
        if (mWebFragment != null) {
            bundle.putString("url", mUrl);
            mWebFragment.setArguments(bundle);
            // When the caller supplies a title, no listener is set, so the toolbar keeps the
            // loading text from initTitle.
            if (TextUtils.isEmpty(mTitleStr)) {
                mWebFragment.setOnWebTitleInfoListener(new OnWebTitleInfoListener() {
                    @Override
                    public void setOnTitleInfo(String titleInfo) {
                        // Callbacks can arrive while the activity is closing, and this check skips
                        // the toolbar update then.
                        if (!isFinishing()) {
                            initToolbar(toolbar, toolbarTitle, titleInfo);
                        }
                    }

                    @Override
                    public void setOnTitleVisible(boolean visible) {
                        LogUtil.d("标题渐变显示--->", String.valueOf(visible));
                        if (!isFinishing()) {
                            // The visibility change is posted 100 ms later instead of being
                            // applied at once.
                            new Handler().postDelayed(() -> toolbar.setVisibility(visible ? View.VISIBLE : View.GONE), 100);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another screen hides the toolbar, and the page can show it again through
        // setOnTitleVisible.
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_web);
    }


    @Override
    protected void initTitle() {
        // Placeholder title until the page reports its own.
        initToolbar(toolbarTitle, getString(R.string.loading));
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        //离开订单确认页后关闭该页面
        if (!TextUtils.isEmpty(mUrl) && mUrl.startsWith("http://www.shop.example/wx_product/friend_OrderSure")) {
            // onStop also runs when another activity covers this one, so any navigation away from
            // that page ends it.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("-----------onResult");
        // Every result is passed to the SDK with MyApp's listener. For request 10100 with result
        // 10103, 10104 or 11103, the data is also handed to handleResultData with the same
        // listener.
        Tencent.onActivityResultData(requestCode,resultCode,data,MyApp.sIUiListener);
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, MyApp.sIUiListener);
        }
    }

    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(mUrl) &&
                (mUrl.startsWith("http://www.shop.example/wx_order/product_orderlist")
                        || mUrl.startsWith("http://www.shop.example/wx_friend/giftSend"))) {
            LogUtil.d("发送关闭非主页");
            // The event is posted before the default back handling runs.
            EventBus.getDefault().post("close_x_main");
        }
        super.onBackPressed();
    }
}
