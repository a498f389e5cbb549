/*
 * Runs a photo pick from start to finish: a chooser dialog, a runtime permission request, and then
 * a PhotoFragment with no view that launches the camera or gallery and, if asked, the system crop
 * screen. Results arrive in the fragment's onActivityResult and leave as a PhotoMessage posted on
 * the default EventBus, with a null uri for cancel, refusal or failure, so callers only need to
 * subscribe. The fragment keeps its options and the pending output uri in its arguments, and it
 * removes itself after posting.
 */
package com.tormerex.shop.common.util.photo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.tormerex.shop.model.msg.PhotoMessage;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 拍照或从相册选图（可裁剪），选好的图片以 PhotoMessage 经 EventBus 发出；没有选到图片时发出 uri 为 null 的 PhotoMessage。
 * 结果由加到界面上的无界面 Fragment 接收，调用的界面不用处理 onActivityResult。
 */
public class TakePhotoUtil {

    /**
     * The tag under which each headless fragment is added.
     */
    private static final String TAG = "TakePhotoFragment";

    /**
     * @param crop   是否裁剪
     * @param width  裁剪输出宽度
     * @param height 裁剪输出高度
     */
    public static void takePhoto(FragmentActivity activity, boolean crop, int width, int height) {
        TakePhotoDialog.showDialog(activity, (dialog, which) -> {
            // Covers the cancel button and a back or outside cancel, which TakePhotoDialog reports
            // as BUTTON_NEGATIVE.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                EventBus.getDefault().post(new PhotoMessage(null));
                return;
            }
            // Any item index other than CAMERA means the gallery.
            boolean camera = which == TakePhotoDialog.CAMERA;
            List<String> permissions = new ArrayList<>();
            if (camera) {
                permissions.add(Manifest.permission.CAMERA);
            }
            // Android 10 起写入相册不需要存储权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // This happens only for the gallery on Android 10 and later, when there is no
            // permission to ask for.
            if (permissions.isEmpty()) {
                start(activity, camera, crop, width, height);
                return;
            }
            // RxPermissions emits true only when every requested permission has been granted.
            RxPermissions.getInstance(activity).request(permissions.toArray(new String[0])).subscribe(granted -> {
                if (granted) {
                    start(activity, camera, crop, width, height);
                } else {
                    EventBus.getDefault().post(new PhotoMessage(null));
                    // The null result is posted first, so the caller's flow has ended before the
                    // settings prompt appears.
                    TakePhotoDialog.openSetting(activity, camera ? "相机" : "存储");
                }
            });
        });
    }

    private static void start(FragmentActivity activity, boolean camera, boolean crop, int width, int height) {
        // The options travel in arguments rather than in fields, so they survive the system
        // recreating the fragment.
        Bundle args = new Bundle();
        args.putBoolean("camera", camera);
        args.putBoolean("crop", crop);
        args.putInt("width", width);
        args.putInt("height", height);
        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, for example when the permission result arrives late. The fragment has no view; it
        // is there only to receive activity results.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * 打开相机或相册，需要时再打开裁剪，结束后移除自己。
     * 参数和待写入的图片地址(uri)存在 arguments 里，界面被系统重建后仍可取回。
     */
    public static class PhotoFragment extends Fragment {

        /**
         * Request codes for the three steps; onActivityResult uses them to tell which step
         * returned.
         */
        private static final int REQUEST_CAMERA = 1;
        private static final int REQUEST_GALLERY = 2;
        private static final int REQUEST_CROP = 3;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After recreation, the launched activity is already running and its result will still
            // arrive, so nothing is launched again.
            if (savedInstanceState != null) {
                return;
            }
            if (getArguments().getBoolean("camera")) {
                // The camera returns no data when EXTRA_OUTPUT is set, so the target uri is saved
                // in arguments for onActivityResult to read back.
                Uri uri = newImageUri();
                getArguments().putParcelable("uri", uri);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Gives the camera app permission to write to the MediaStore uri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CAMERA);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Gallery results carry the picked uri in data. Camera and crop results use the uri
            // saved in arguments, which crop() replaces with its own output uri.
            Uri uri = requestCode == REQUEST_GALLERY ? (data == null ? null : data.getData())
                    : (Uri) getArguments().getParcelable("uri");
            if (resultCode == Activity.RESULT_OK && uri != null) {
                // Cropping happens at most once: results from REQUEST_CROP skip this branch and
                // are posted. crop returns false when no crop activity exists, and the code then
                // falls through to post the uncropped image.
                if (requestCode != REQUEST_CROP && getArguments().getBoolean("crop") && crop(uri)) {
                    //等待裁剪结果
                    return;
                }
                // 没有裁剪程序时直接用原图
                EventBus.getDefault().post(new PhotoMessage(uri));
            } else {
                EventBus.getDefault().post(new PhotoMessage(null));
                // Gallery picks have nothing to delete. For the camera and crop steps, the saved
                // uri is the empty row made by newImageUri.
                if (requestCode != REQUEST_GALLERY && uri != null) {
                    // 取消时删除预先建好的空图片
                    getContext().getContentResolver().delete(uri, null, null);
                }
            }
            // Every path except a pending crop ends here, so the fragment lives for exactly one
            // flow.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        /**
         * 打开系统裁剪，没有可用的裁剪程序时返回false
         */
        private boolean crop(Uri source) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(source, "image/*");
            // resolveActivity returns null when no installed app handles the crop action.
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                return false;
            }
            int width = getArguments().getInt("width");
            int height = getArguments().getInt("height");
            Uri output = newImageUri();
            // Replaces the saved uri, so the crop output, not the source, is read when
            // REQUEST_CROP returns.
            getArguments().putParcelable("uri", output);
            intent.putExtra("crop", "true");
            // The aspect ratio is taken from the output size itself; for example, 300 by 300 gives
            // a square crop box.
            intent.putExtra("aspectX", width);
            intent.putExtra("aspectY", height);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            intent.putExtra("scale", true);
            // With return-data false, the crop app writes to EXTRA_OUTPUT instead of returning a
            // bitmap in the result intent.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The crop app needs read access to the source and write access to the output.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CROP);
            return true;
        }

        /**
         * 在相册中建一张空图片，供相机或裁剪写入（不需要 FileProvider）
         */
        private Uri newImageUri() {
            ContentValues values = new ContentValues();
            // A millisecond timestamp serves as the display name. The row is created empty, and
            // the camera or crop app fills it.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // insert returns null if the row cannot be created; onActivityResult then reads a null
            // uri and posts a null result.
            return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
