/*
 * Shows the two dialogs of the photo flow. The first is a chooser that reports item taps and every
 * way of cancelling to one listener. The second is a prompt that opens this app's system settings
 * page after a permission has been refused.
 */
package com.tormerex.shop.common.util.photo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * 拍照/相册的选择框，以及权限被拒后去设置页的提示框
 */
public class TakePhotoDialog {

    //选择框中拍照项的位置，相册为1
    static final int CAMERA = 0;

    /**
     * 选择拍照或从相册选择；取消（按钮或返回键）时 listener 收到 BUTTON_NEGATIVE
     */
    public static void showDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Item taps pass index 0 or 1 as which. The cancel button and a back or outside cancel
        // both pass BUTTON_NEGATIVE, and each way out sends exactly one signal.
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "从相册选择"}, listener)
                .setNegativeButton("取消", listener)
                .setOnCancelListener(dialog -> listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE))
                .create()
                .show();
    }

    /**
     * 提示打开应用设置页授予权限
     *
     * @param name 权限名称，如“相机”
     */
    public static void openSetting(Activity activity, String name) {
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("当前App需要申请" + name + "权限,需要打开设置页面么?")
                .setPositiveButton("确认", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The package Uri tells the app-details screen which app to show.
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
}
