/*
 * Shows a camera QR scanner whose delegate is this activity. The camera runs between onStart() and
 * onStop(). A decoded result is accepted only when it starts with the shop's own site prefix; it
 * then opens in WebActivity and the scanner closes.
 */
package com.tormerex.shop.ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import butterknife.BindView;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.ToastUtil;

/**
 * 二维码扫描界面
 */

public class ScannerActivity extends BaseActivity implements QRCodeView.Delegate {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    TextView mToolbarTitle;
    @BindView(R.id.toolbar_right)
    TextView mToolbarRight;
    @BindView(R.id.scanner_view)
    QRCodeView mScannerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_scanner);
    }

    @Override
    protected void initTitle() {
        initToolbar(mToolbar, mToolbarTitle, "扫描二维码");
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
//        添加事件
        mScannerView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        // Each time the screen becomes visible, the camera, scan frame and QR scan style are set
        // up, and recognition starts after a 1000 ms delay.
        super.onStart();
//        开始扫描
        mScannerView.startCamera();
//        显示扫描框
        mScannerView.showScanRect();
//        扫描线风格
        mScannerView.changeToScanQRCodeStyle();
        mScannerView.startSpotDelay(1000);
    }

    @Override
    protected void onStop() {
        // The camera is released whenever the screen is no longer visible and reopened by
        // onStart().
        mScannerView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mScannerView.onDestroy();
        super.onDestroy();
    }

    /**
     * Vibrates for 200 ms as scan feedback; this is skipped if no vibrator service is returned.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

//    扫描正确

    @Override
    public void onScanQRCodeSuccess(String result) {
        LogUtil.d("onScanQRCodeSuccess", result);
        vibrate();
        // Any other result shows a toast and restarts recognition, so the user can rescan without
        // leaving.
        if (result.startsWith("http://www.shop.example/")) {
            startActivity(new Intent(getApplicationContext(), WebActivity.class).putExtra("url", result));
            finish();
        } else {
            ToastUtil.showDefaultToast(this, "仅识别本网站链接，请重新扫描");
            mScannerView.startSpot();
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        LogUtil.d("onScanQRCodeOpenCameraError", "onError");
        ToastUtil.showDefaultToast(this, "相机打开出错");
        // After a camera open error, recognition is requested again.
        mScannerView.startSpot();
    }
}
