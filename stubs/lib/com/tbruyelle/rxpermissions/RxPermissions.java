// Stand-in for the RxPermissions library (RxJava 1 API); not the real library, only what the app calls.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Checks permissions and asks for the missing ones through a headless fragment added to the activity.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final Activity mActivity;

    private RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public static RxPermissions getInstance(Activity activity) {
        return new RxPermissions(activity);
    }

    /**
     * Emits true once on the main thread if all the permissions are granted, false if any is refused.
     * The activity must be a FragmentActivity when a permission is still missing.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.unsafeCreate(subscriber -> mActivity.runOnUiThread(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                subscriber.onNext(true);
                subscriber.onCompleted();
                return;
            }
            getFragment().request(missing.toArray(new String[0]), granted -> {
                subscriber.onNext(granted);
                subscriber.onCompleted();
            });
        }));
    }

    private RxPermissionsFragment getFragment() {
        FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}
