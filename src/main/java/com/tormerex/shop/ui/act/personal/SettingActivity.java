/*
 * Settings screen: it shows the signed-in user's avatar, nickname and level, the total size of
 * several cache folders and the app version. Each tapped row either opens another screen or runs
 * one of three actions. Profile fields are reread from UserEntity in onResume, so edits made
 * elsewhere show when the user comes back. Clearing the cache and signing out both ask for
 * confirmation through TipDialog, then delete files and post EventBus messages to other screens.
 * The update check asks the server for the latest version and compares its integer code with the
 * installed one before offering a download.
 */
package com.tormerex.shop.ui.act.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.ApplyUtil;
import com.tormerex.shop.common.util.DataCleanManager;
import com.tormerex.shop.common.util.DialogUtil;
import com.tormerex.shop.common.util.ImageUtil;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.WebUtil;
import com.tormerex.shop.common.util.itfe.OnNoParamSelectedItemListener;
import com.tormerex.shop.common.weight.CircleImageView;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.entity.VersionEntity;
import com.tormerex.shop.model.msg.CookieMessage;
import com.tormerex.shop.model.msg.MainMessage;
import com.tormerex.shop.model.param.APPFilePath;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.LoadDialog;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.net.vsupdate.VersionUpdateConfig;
import com.tormerex.shop.ui.act.WebActivity;
import com.tormerex.shop.ui.dialog.TipDialog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能描述： 设置界面
 */
public class SettingActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.setting_thumb)
    CircleImageView settingThumb;
    @BindView(R.id.setting_name)
    TextView settingName;
    @BindView(R.id.setting_level)
    TextView settingLevel;
    /**
     * Row label that also shows the computed cache size; getCacheSize rewrites its text on first
     * load and after each clear.
     */
    @BindView(R.id.setting_clear_cache)
    TextView settingClearCache;
    /**
     * Shows the version name, and a tap on it starts the update check.
     */
    @BindView(R.id.setting_version)
    TextView settingVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void initTitle() {
        initToolbar(toolbar, toolbarTitle, getString(R.string.setting));
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        // Cache size is measured here and again after clearing, not on every resume.
        getCacheSize();
        // ApplyUtil.getAppVersionName returns an array: index 0 is shown here as text, and index 1
        // is parsed as an integer code in versionUpdate.
        settingVersion.setText(String.format(getResources().getString(R.string.version_update), ApplyUtil.getAppVersionName(this)[0]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // String.valueOf gives the text "null" instead of throwing when UserEntity has no value,
        // so each view always receives a string.
        ImageUtil.glideLoadImage(String.valueOf(UserEntity.getValue("headimg")), settingThumb, this);
        settingName.setText(String.valueOf(UserEntity.getValue("nickname")));
        // A user_type of "0" shows the ordinary-user label and "1" the member label. Any other
        // value, including a missing one, falls through to the agent label.
        settingLevel.setText(TextUtils.equals("0", String.valueOf(UserEntity.getValue("user_type"))) ?
                "普通用户" :
                TextUtils.equals("1", String.valueOf(UserEntity.getValue("user_type"))) ?
                        "会员用户" :
                        "代理用户");
    }

    /**
     * One handler serves all six rows: ButterKnife binds each listed id to it, and the switch
     * dispatches by view id.
     */
    @OnClick({R.id.setting_personal, R.id.setting_feedback, R.id.setting_about_us,
            R.id.setting_clear_cache, R.id.setting_version, R.id.setting_out_account})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.setting_personal:
                //个人资料
                startActivity(new Intent(getApplicationContext(), PersonalMsgActivity.class));
                break;
            case R.id.setting_feedback:
                //意见反馈
                Intent feedback = new Intent(getApplicationContext(), WebActivity.class);
                // Both web rows pass the page address to WebActivity under the "url" extra.
                feedback.putExtra("url", "http://www.shop.example/wx_user/myfeedback");
                startActivity(feedback);
                break;
            case R.id.setting_about_us:
                //关于我们
                String url = "http://www.shop.example/weixin/aboutus?id=7b05614d793c4f64958ae694a0c1a67b&title=%E5%85%B3%E4%BA%8E%E6%88%91%E4%BB%AC&it=1";
                startActivity(new Intent(getApplicationContext(), WebActivity.class).putExtra("url",url));
                break;
            case R.id.setting_clear_cache:
                //清理缓存
                clearCache();
                break;
            case R.id.setting_version:
                //检查更新
                versionUpdate();
                break;
            case R.id.setting_out_account:
                //退出当前账号
                outAccount();
                break;
            default:
                break;
        }
    }

    /**
     * Adds up the sizes of the app cache dir and four app folders, then formats the total into the
     * clear_cache string. Any exception during the size walk is printed, and the label keeps its
     * previous text.
     */
    private void getCacheSize() {
        try {
            long cacheSize = DataCleanManager.getFolderSize(getCacheDir())
                    + DataCleanManager.getFolderSize(new File(APPFilePath.WEBVIEW_CACHE_DIR))
                    + DataCleanManager.getFolderSize(new File(APPFilePath.PHOTO_SHARE_PATH))
                    + DataCleanManager.getFolderSize(new File(APPFilePath.PHOTO_COMPRESS_PATH))
                    + DataCleanManager.getFolderSize(new File(APPFilePath.PHOTO_PATH));
            settingClearCache.setText(String.format(getString(R.string.clear_cache), DataCleanManager.getFormatSize(cacheSize)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void outAccount() {
        // Only the confirm branch signs out; cancel does nothing.
        TipDialog.tipDialog("温馨提示", "是否退出当前账号", this, new TipDialog.OnButtonClickListener() {
            @Override
            public void clickConfirm() {
                //点击确定
                LoadDialog dialog = new LoadDialog(SettingActivity.this, false);
                dialog.showProgress("账号退出中...");
                // Preferences are wiped and start_splash is then written back as true, so that
                // flag outlives sign-out while every other stored preference is dropped.
                SPUtil.clear(SettingActivity.this);
                SPUtil.put(SettingActivity.this, "start_splash", true);
                // Cookies and WebView cache are cleared so that pages opened later don't reuse the
                // old cookies.
                WebUtil.clearCookie();
                WebUtil.clearWebViewCache(SettingActivity.this);
                DataCleanManager.cleanAPPCache();
                // Other screens learn of the sign-out through these EventBus posts.
                EventBus.getDefault().post(new MainMessage(0));
                EventBus.getDefault().post(new CookieMessage());
                // Removes this device's push tags; 0 is passed as the sequence argument of
                // JPushInterface.cleanTags.
                JPushInterface.cleanTags(SettingActivity.this, 0);
                // The progress dialog stays up for 1500 ms before it is dismissed and the
                // "close_x_main" string event is posted; runOnUiThread makes both happen on the UI
                // thread.
                new Handler().postDelayed(() -> runOnUiThread(() -> {
                    dialog.dismissProgress();
                    EventBus.getDefault().post("close_x_main");
                }), 1500);
            }

            @Override
            public void clickCancel() {

            }
        });
    }

    private void clearCache() {
        // The dialog is created before the question is asked but shown only if the user confirms.
        LoadDialog dialog = new LoadDialog(SettingActivity.this, false);
        TipDialog.tipDialog("温馨提示", "是否需要清除缓存？", this, new TipDialog.OnButtonClickListener() {
            @Override
            public void clickConfirm() {
                try {
                    dialog.showProgress("缓存清理中...");
                    // Both clean calls are made directly in the click handler; the 2000 ms delay
                    // only keeps the progress dialog on screen before the size is measured again.
                    DataCleanManager.cleanInternalCache(SettingActivity.this);
                    DataCleanManager.cleanAPPCache();
                    new Handler().postDelayed(() -> {
                        // Measuring again makes the label show whatever is left after cleaning.
                        getCacheSize();
                        EventBus.getDefault().post(new CookieMessage());
                        ToastUtil.showDefaultToast(SettingActivity.this, "已清理完成");
                        dialog.dismissProgress();
                    }, 2000);
                } catch (Exception e) {
                    // An exception from either clean call lands here. The label is refreshed, an
                    // error toast is shown, and the dialog is dismissed at once instead of after
                    // the delay.
                    getCacheSize();
                    ToastUtil.showDefaultToast(SettingActivity.this, "发生未知错误，请稍后再试");
                    dialog.dismissProgress();
                    LogUtil.e("清理缓存结果", "error");
                }
            }

            @Override
            public void clickCancel() {

            }
        });
    }

    private void versionUpdate() {
        // Sends apptype=android to the appversion endpoint; the map filled by setArrayMap is the
        // one read by getArrayMap in the same request.
        MyParam.setArrayMap(true, "apptype", "android");
        RetrofitUtils.getInstance().doHttp(
                new HttpResultFunc<>(
                        new ProSubscriber<VersionEntity>(this) {
                            @Override
                            public void _onError() {

                            }

                            @Override
                            public void onNext(VersionEntity versionEntity) {
                                // Versions are compared as integers: a server code of 12 against
                                // an installed 11 opens the update dialog, while an equal or lower
                                // code only toasts that the app is current. A non-numeric value
                                // makes parseInt throw.
                                int version = Integer.parseInt(versionEntity.getVersion());
                                int myVersion = Integer.parseInt(ApplyUtil.getAppVersionName(SettingActivity.this)[1]);
                                if (version <= myVersion) {
                                    ToastUtil.showDefaultToast(SettingActivity.this, "已是最新版本");
                                } else {
                                    DialogUtil.apkUpdateTipDialog(
                                            versionEntity.getName(),
                                            versionEntity.getUpdatecontent(),
                                            SettingActivity.this,
                                            new OnNoParamSelectedItemListener() {
                                                @Override
                                                public void selectedItemConfirm() {
                                                    // On confirm, updateApk supplies a progress dialog.
                                                    // The download uses the server's relative path
                                                    // appended to the site root, the version name as the
                                                    // notification title, and that dialog to show
                                                    // progress.
                                                    DialogUtil.updateApk(SettingActivity.this, progressDialog -> VersionUpdateConfig.getInstance()
                                                            .setContext(SettingActivity.this)
                                                            .setDownLoadUrl("http://www.shop.example/".concat(versionEntity.getDownloadurl()))
                                                            .setNotificationTitle(versionEntity.getName())
                                                            .setDialogProgressbar(progressDialog)
                                                            .startDownLoad());
                                                }

                                                @Override
                                                public void selectedItemCancel() {

                                                }
                                            });
                                }
                            }
                        },
                        "appversion",
                        MyParam.getArrayMap()));
    }
}
