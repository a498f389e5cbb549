// Part of the RxPermissions stand-in (not the real library): headless fragment that asks the system.
package com.tbruyelle.rxpermissions;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import rx.functions.Action1;

/**
 * Headless fragment: sends permission requests and hands each answer to the callback of its request code.
 */
public class RxPermissionsFragment extends Fragment {

    private final SparseArray<Action1<Boolean>> mCallbacks = new SparseArray<>();
    private int mNextCode = 1;

    void request(String[] permissions, Action1<Boolean> callback) {
        int code = mNextCode;
        // support 库只接受低 16 位的请求码
        mNextCode = mNextCode % 0xffff + 1;
        mCallbacks.put(code, callback);
        requestPermissions(permissions, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Action1<Boolean> callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        mCallbacks.remove(requestCode);
        // 请求被打断时结果为空，视为拒绝
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callback.call(granted);
    }
}
