/*
 * Serves as the common parent for screens. onCreate runs a fixed series of hooks that each
 * subclass supplies, binds views with ButterKnife and registers the instance on the default
 * EventBus so that String events can close it. Subclasses fill in the content view, title, views
 * and data through the abstract hooks, and use the initToolbar overloads to set a back arrow and
 * title text. Status bar text colour is set through StatusBarFontHelper in initTheme, which
 * subclasses can override.
 */
package com.tormerex.shop.common.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tormerex.shop.R;
import com.tormerex.shop.common.util.theme.StatusBarFontHelper;
import com.tormerex.shop.ui.act.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置界面
        setLayout();

        // Binding comes after setLayout because ButterKnife looks up the annotated views in the
        // content view that setLayout sets; initView and initData then run with the fields already
        // filled.
        ButterKnife.bind(this);
        // The isRegistered guard keeps a second register call on the same instance from throwing.
        // Registering works for every subclass because closeActivity below gives each one a
        // subscriber method.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        //初始化标题
        initTitle();
        //初始化主题
        initTheme();
        //初始化控件
        initView();
        //加载数据
        initData();
    }

    protected void initTheme(){
        setTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before the activity is destroyed stops closeActivity from being delivered
        // to a finished instance and lets the bus drop its reference to it.
        EventBus.getDefault().unregister(this);
        ButterKnife.bind(this).unbind();
        super.onDestroy();
    }

    /**
     * 初始化标题
     */
    protected abstract void initTitle();

    /**
     * 设置布局
     */
    protected abstract void setLayout();

    /**
     * 初始化控件
     */
    protected abstract void initView();

    /**
     * 初始化数据
     */
    protected abstract void initData();


    /**
     * 初始化Toolbar
     * <p>
     * allToolbarMain   标题布局
     * toolbarTitle     标题
     * title            标题
     */
    protected void initToolbar(Toolbar allToolbarMain, TextView toolbarTitle, String title) {
        allToolbarMain.setNavigationIcon(R.mipmap.icon_back);
        // The arrow behaves like the system back key.
        allToolbarMain.setNavigationOnClickListener(v -> onBackPressed());
        //标题文字
        toolbarTitle.setText(title);
    }

    /**
     * 初始化Toolbar
     * <p>
     * toolbarTitle     标题
     * title            标题
     */
    protected void initToolbar(TextView toolbarTitle, String title) {
        //标题文字
        toolbarTitle.setText(title);
    }

    /**
     * 初始化Toolbar
     * <p>
     * allToolbarMain   标题布局
     * toolbarTitle     标题
     * title            标题
     * toolbarRight     右上角文字
     * right            右上角文字内容
     */
    protected void initToolbar(Toolbar allToolbarMain, TextView toolbarTitle, String title, TextView toolbarRight, String right) {
        allToolbarMain.setNavigationIcon(R.mipmap.icon_back);
        allToolbarMain.setNavigationOnClickListener(v -> onBackPressed());
        //标题文字
        toolbarTitle.setText(title);
        //右上角文字
        toolbarRight.setVisibility(View.VISIBLE);
        toolbarRight.setText(right);
    }


    /**
     *  EventBus  接收消息后关闭Activity
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeActivity(String msg) {
        // Any String posted on the default bus reaches every live subclass instance; "close"
        // finishes all of them.
        if (TextUtils.equals(msg, "close")) {
            finish();
        }
        // "close_x_main" finishes every registered screen except MainActivity, so the main screen
        // is the one left open; other strings are ignored.
        if (TextUtils.equals(msg, "close_x_main")) {
            // 关闭除主界面以外的Activity
            if (!(this instanceof MainActivity)) {
                finish();
            }

        }
    }

    /**
     * 状态栏相关
     */

    protected void setTheme() {
        // setStatusBarMode returns a type code that is passed back unchanged to setLightMode;
        // codes other than 1, 2 or 3 leave the status bar as it is.
        int type= StatusBarFontHelper.setStatusBarMode(this,true);

        if (type == 1) {
            StatusBarFontHelper.setLightMode(this, 1);
        } else if (type == 2) {
            StatusBarFontHelper.setLightMode(this, 2);
        } else if (type == 3) {
            StatusBarFontHelper.setLightMode(this, 3);
        }
    }

}
