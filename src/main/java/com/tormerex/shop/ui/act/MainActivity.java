/*
 * Hosts the shop's bottom-tab screen: a RadioGroup picks one of five fragments, four of them
 * WebFragments given a fixed page URL and one a MyTwoFragment. Each fragment is created when its
 * tab is first opened, added to one container under a fixed tag, and afterwards only hidden or
 * shown. The store and my tabs need a stored "uid"; without it they offer a login dialog and fall
 * back to the home tab. EventBus messages switch tabs, refresh the cart count, fetch user info and
 * report shares. Each request first fills MyParam with setArrayMap, then passes getArrayMap to
 * RetrofitUtils.
 */
package com.tormerex.shop.ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import butterknife.BindView;

import com.google.gson.Gson;
import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.ApplyUtil;
import com.tormerex.shop.common.util.DialogUtil;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.StatusBarUtils;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.itfe.OnNoParamSelectedItemListener;
import com.tormerex.shop.common.weight.TipRadioButton;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.entity.VersionEntity;
import com.tormerex.shop.model.msg.CartMessage;
import com.tormerex.shop.model.msg.CartNumberMessage;
import com.tormerex.shop.model.msg.MainMessage;
import com.tormerex.shop.model.msg.ShareMessage;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.net.vsupdate.VersionUpdateConfig;
import com.tormerex.shop.ui.dialog.TipDialog;
import com.tormerex.shop.ui.fg.MyTwoFragment;
import com.tormerex.shop.ui.fg.WebFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own RadioGroup listener; initView registers it, so every checked change runs
 * onCheckedChanged, including setChecked calls from the login dialogs and from turnEvent.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    @BindView(R.id.main_group)
    RadioGroup mainGroup;
    @BindView(R.id.index)
    TipRadioButton index;
    @BindView(R.id.find)
    TipRadioButton find;
    @BindView(R.id.play)
    TipRadioButton play;
    @BindView(R.id.store)
    TipRadioButton store;
    @BindView(R.id.my)
    TipRadioButton my;

    /**
     * Every tab switch looks fragments up by tag through this manager, so each tag string must
     * match between add and findFragmentByTag.
     */
    private FragmentManager mFragmentManager;

    /**
     * These references are read by hideFragment. Each stays null until its tab's fragment is first
     * created, and each is refilled by a tag lookup on every switch and after recreation.
     */
    private Fragment mHomeFragment;
    private Fragment mFindFragment;
    private Fragment mPlayFragment;
    private Fragment mStoreFragment;
    private Fragment mMyFragment;

    // True while the "find" tab is shown
    public static boolean findTabShown;

    /**
     * Time in ms of the last back press that showed the exit toast. Starting at 0 makes the first
     * press always show it.
     */
    private long mExitTime = 0;

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.transparencyBar(this);
        mFragmentManager = getSupportFragmentManager();
        // A fresh start adds the home fragment at once, so a page is visible before any tab is
        // checked.
        if (savedInstanceState == null) {
            if (mHomeFragment == null) {
                mHomeFragment = new WebFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://www.shop.example/weixin/index");
                mHomeFragment.setArguments(bundle);
            }
            mFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_contain, mHomeFragment, "indexFragment")
                    .commit();
        } else {
            //界面重建后取回恢复的fragment，切换时才能隐藏它们
            mHomeFragment = mFragmentManager.findFragmentByTag("indexFragment");
            // Any of these can be null if that tab was never opened before recreation;
            // hideFragment skips nulls.
            mFindFragment = mFragmentManager.findFragmentByTag("findFragment");
            mPlayFragment = mFragmentManager.findFragmentByTag("playFragment");
            mStoreFragment = mFragmentManager.findFragmentByTag("storeFragment");
            mMyFragment = mFragmentManager.findFragmentByTag("myFragment");
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initView() {
        // Without this listener no tab switch happens, including the ones requested through
        // turnEvent.
        mainGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initData() {
        // Runs once after the view is set up. cartcount also runs again in onResume, so the count
        // refreshes whenever the activity returns to the foreground.
        cartcount();
        appversion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cartcount();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Every known fragment is hidden first in the same transaction, so after the commit only
        // the chosen tab's fragment is visible.
        hideFragment(transaction);
        switch (checkedId) {
            case R.id.index:
                findTabShown = false;
                // The lookup goes by tag instead of trusting the field, so a fragment the system
                // restored is reused rather than added a second time.
                mHomeFragment = mFragmentManager.findFragmentByTag("indexFragment");
                if (mHomeFragment == null) {
                    LogUtil.d("Fragment没有创建，开始创建Fragment");
                    mHomeFragment = new WebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.shop.example/weixin/index");
                    mHomeFragment.setArguments(bundle);
                }
                // A fragment found by tag is already added and is only shown. A newly built one is
                // added, which also makes it visible.
                if (mHomeFragment.isAdded()) {
                    LogUtil.d(TAG, "Fragment已添加，准备显示");
                    transaction.show(mHomeFragment);
                } else {
                    LogUtil.d(TAG, "Fragment未添加，添加后显示");
                    transaction.add(R.id.fragment_contain, mHomeFragment, "indexFragment");
                }
                break;
            case R.id.find:
                // findTabShown is public and static, so it can be read from outside this activity;
                // every other branch resets it to false.
                findTabShown = true;
                mFindFragment = mFragmentManager.findFragmentByTag("findFragment");
                if (mFindFragment == null) {
                    mFindFragment = new WebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.shop.example/wx_find/article");
                    mFindFragment.setArguments(bundle);
                }
                if (mFindFragment.isAdded()) {
                    transaction.show(mFindFragment);
                } else {
                    transaction.add(R.id.fragment_contain, mFindFragment, "findFragment");
                }
                break;
            case R.id.play:
                findTabShown = false;
                mPlayFragment = mFragmentManager.findFragmentByTag("playFragment");
                if (mPlayFragment == null) {
                    mPlayFragment = new WebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.shop.example/wx_fun/fun");
                    mPlayFragment.setArguments(bundle);
                }
                if (mPlayFragment.isAdded()) {
                    transaction.show(mPlayFragment);
                } else {
                    transaction.add(R.id.fragment_contain, mPlayFragment, "playFragment");
                }
                break;
            case R.id.store:
                findTabShown = false;
                // Login is judged only by whether a "uid" key exists in SPUtil storage. Without
                // it, the return skips the commit, so the queued hides are dropped and the
                // previous fragment stays visible.
                if (!SPUtil.contains(this, "uid")) {
                    TipDialog.tipDialog("温馨提示", "您还未登录，请前往登录", this, new TipDialog.OnButtonClickListener() {
                        @Override
                        public void clickConfirm() {
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            // Checking the home button fires onCheckedChanged again with
                            // R.id.index, which moves the selection off the gated tab.
                            index.setChecked(true);
                        }

                        @Override
                        public void clickCancel() {
                            index.setChecked(true);
                        }
                    });
                    return;
                }
                mStoreFragment = mFragmentManager.findFragmentByTag("storeFragment");
                if (mStoreFragment == null) {
                    mStoreFragment = new WebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.shop.example/wapStore/index");
                    mStoreFragment.setArguments(bundle);
                }
                if (mStoreFragment.isAdded()) {
                    transaction.show(mStoreFragment);
                } else {
                    transaction.add(R.id.fragment_contain, mStoreFragment, "storeFragment");
                }
                break;
            case R.id.my:
                findTabShown = false;
                // Same login gate as the store tab; both dialog buttons return the selection to
                // the home tab.
                if (!SPUtil.contains(this, "uid")) {
                    TipDialog.tipDialog("温馨提示", "您还未登录，请前往登录", this, new TipDialog.OnButtonClickListener() {
                        @Override
                        public void clickConfirm() {
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            index.setChecked(true);
                        }

                        @Override
                        public void clickCancel() {
                            index.setChecked(true);
                        }
                    });
                    return;
                }
                mMyFragment = mFragmentManager.findFragmentByTag("myFragment");
                if (mMyFragment == null) {
                    // Unlike the other tabs, this is a MyTwoFragment and is built without URL
                    // arguments.
                    mMyFragment = new MyTwoFragment();
                }
                if (mMyFragment.isAdded()) {
                    transaction.show(mMyFragment);
                } else {
                    transaction.add(R.id.fragment_contain, mMyFragment, "myFragment");
                }
                break;
        }
        // commitAllowingStateLoss lets a switch that arrives after state has been saved, such as
        // one from an EventBus message, go through without throwing. The cost is that the change
        // is not kept in that saved state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Queues a hide for each tab fragment created so far. It commits nothing itself, so the
     * caller's commit applies the hides together with the show or add.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (mHomeFragment != null) {
            transaction.hide(mHomeFragment);
        }
        if (mFindFragment != null) {
            transaction.hide(mFindFragment);
        }
        if (mPlayFragment != null) {
            transaction.hide(mPlayFragment);
        }
        if (mStoreFragment != null) {
            transaction.hide(mStoreFragment);
        }
        if (mMyFragment != null) {
            transaction.hide(mMyFragment);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back events are consumed entirely: both down and up return true and never reach super,
        // so default back handling never closes the activity. Only the first down of a press
        // counts toward exiting; auto-repeats are ignored.
        boolean ret = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                exitFirst();
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Without a uid, the cached count is forced to "0" and 0 is posted. Otherwise the server's
     * count is cached as a string and posted as a CartNumberMessage. On error nothing is posted
     * and the cached value is left as it was.
     */
    private void cartcount() {
        if (!SPUtil.contains(this, "uid")) {
            SPUtil.put(this, "cache_cart_number", "0");
            EventBus.getDefault().post(new CartNumberMessage(0));
        } else {
            MyParam.setArrayMap(true);
            RetrofitUtils.getInstance()
                    .doHttp(new HttpResultFunc<>(new ProSubscriber<Integer>(this, false, false) {
                        @Override
                        public void onNext(Integer cartNumber) {
                            SPUtil.put(MainActivity.this, "cache_cart_number", String.valueOf(cartNumber));
                            EventBus.getDefault().post(new CartNumberMessage(cartNumber));
                        }

                        @Override
                        public void _onError() {
                        }
                    }, "cartcount", MyParam.getArrayMap()));
        }
    }

    /**
     * Example: with mExitTime at 0, a press at 10000 ms is more than 2000 ms later, so the toast
     * shows and mExitTime becomes 10000. A press at 11500 (a gap of 1500) then finishes, while one
     * at 12500 (a gap of 2500) only shows the toast again.
     */
    private void exitFirst() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastUtil.showDefaultToast(this, "再按一次退出");
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserEvent(UpdateUserMessage msg) {
        // Only type 100 triggers the "info" request; any other type is ignored. On success the
        // returned token replaces the stored "token".
        if (msg.getType() == 100) {
            LogUtil.d("act");
            MyParam.setArrayMap(true);
            RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<UserEntity>(this, false, false) {
                @Override
                public void onNext(UserEntity user) {
                    SPUtil.put(MainActivity.this, "token", user.getToken());
                    user.toJson();
                }

                @Override
                public void _onError() {
                }
            }, "info", MyParam.getArrayMap()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void turnEvent(MainMessage msg) {
        LogUtil.e(new Gson().toJson(msg));
        // Types 0 to 4 select index, find, play, store and my; any other type does nothing.
        // setChecked goes through onCheckedChanged, so the login gate still applies to types 3 and
        // 4.
        if (msg.getType() == 0) {
            index.setChecked(true);
        } else if (msg.getType() == 1) {
            find.setChecked(true);
        } else if (msg.getType() == 2) {
            play.setChecked(true);
        } else if (msg.getType() == 3) {
            store.setChecked(true);
        } else if (msg.getType() == 4) {
            my.setChecked(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cartEvent(CartMessage msg) {
        // Any CartMessage simply re-requests the count, so a sender need not carry the number.
        cartcount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEvent(ShareMessage msg) {
        // String.valueOf followed by parseInt reads the stored "has_after" value whether it is
        // held as a number or as text. The default is 0, and only a value of 1 sends shareearn.
        if (Integer.parseInt(String.valueOf(SPUtil.get(this, "has_after", 0))) == 1) {
            LogUtil.d("----shareEvent---");
            shareearn();
        }
    }

    private void shareearn() {
        // Sends the product id saved under "productid", or an empty string if there is none. On
        // success the toast shows the text stored under "network_message", not the response
        // string.
        MyParam.setArrayMap(true, "productid", SPUtil.get(this, "productid", ""));
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(this, false, false) {
            @Override
            public void onNext(String o) {
                ToastUtil.showDefaultToast(MainActivity.this, String.valueOf(SPUtil.get(MainActivity.this, "network_message", "")));
            }

            @Override
            public void _onError() {
            }
        }, "shareearn", MyParam.getArrayMap()));
    }

    private void appversion() {
        MyParam.setArrayMap(true, "apptype", "android");
        RetrofitUtils.getInstance()
                .doHttp(new HttpResultFunc<>(new ProSubscriber<VersionEntity>(this, false, false) {

                    @Override
                    public void _onError() {

                    }

                    @Override
                    public void onNext(VersionEntity versionEntity) {
                        // Both codes must be integer strings, since parseInt throws otherwise; the
                        // local one is element 1 of the array getAppVersionName returns. Example:
                        // remote "12" and local "11" give 12 > 11, so a dialog opens; an equal or
                        // lower remote code shows nothing.
                        int remoteVersionCode = Integer.parseInt(versionEntity.getVersion());
                        int localVersionCode = Integer.parseInt((ApplyUtil.getAppVersionName(MainActivity.this))[1]);
                        if (remoteVersionCode > localVersionCode) {
                            // Status "1" is a forced update: cancelling closes the app
                            if (versionEntity.getStatus().equals("1")) {
                                DialogUtil.apkUpdateDialog(versionEntity.getName(), versionEntity.getUpdatecontent(), MainActivity.this, new OnNoParamSelectedItemListener() {
                                    @Override
                                    public void selectedItemConfirm() {
                                        // updateApk hands back a progress dialog pd, which the
                                        // download config uses to show progress. The download URL
                                        // is the site root with the server's relative downloadurl
                                        // appended.
                                        DialogUtil.updateApk(MainActivity.this, (pd) -> {
                                            LogUtil.d("http://www.shop.example/" + versionEntity.getDownloadurl());
                                            VersionUpdateConfig.getInstance()
                                                    .setContext(MainActivity.this)
                                                    .setDownLoadUrl("http://www.shop.example/".concat(versionEntity.getDownloadurl()))
                                                    .setNotificationTitle(versionEntity.getName())
                                                    .setDialogProgressbar(pd)
                                                    .startDownLoad();
                                        });
                                    }

                                    @Override
                                    public void selectedItemCancel() {
                                        // Declining a forced update closes this activity.
                                        MainActivity.this.finish();
                                    }
                                });
                            } else {
                                DialogUtil.apkUpdateTipDialog(versionEntity.getName(), versionEntity.getUpdatecontent(), MainActivity.this, new OnNoParamSelectedItemListener() {
                                    @Override
                                    public void selectedItemConfirm() {
                                        DialogUtil.updateApk(MainActivity.this, (pd) -> {
                                            VersionUpdateConfig.getInstance()
                                                    .setContext(MainActivity.this)
                                                    .setDownLoadUrl("http://www.shop.example/".concat(versionEntity.getDownloadurl()))
                                                    .setNotificationTitle(versionEntity.getName())
                                                    .setDialogProgressbar(pd)
                                                    .startDownLoad();
                                        });
                                    }

                                    // Declining an optional update has no effect; the check runs
                                    // again the next time initData runs.
                                    @Override
                                    public void selectedItemCancel() {
                                    }
                                });
                            }
                        }
                    }
                }, "appversion", MyParam.getArrayMap()));
    }
}
