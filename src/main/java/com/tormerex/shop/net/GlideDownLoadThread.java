/*
 * Downloads a list of share images on a worker thread, saves each one to the share-photo folder,
 * then reports the decoded bitmaps back on the UI thread. run() first empties the folder. It then
 * reorders the caller's list, or inserts an entry, so that a qrcode-prefixed URL sits at index 0.
 * Next it fetches every entry with a blocking Glide call while the context is still reachable.
 * Finally it posts two callbacks to the activity: closeDialog first, then either onOverListener or
 * onWordListener. The listener must be set before start(), because it is only read in those final
 * posts.
 */
package com.tormerex.shop.net;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.DataCleanManager;
import com.tormerex.shop.common.util.FileUtil;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.model.param.APPFilePath;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class GlideDownLoadThread extends Thread {

    private WeakReference<Context> mWeakReference;

    private List<String> urls;

    private String text;

    /**
     * Only the value 1 becomes true in onOverListener; the three-argument constructor leaves it at
     * 0.
     */
    private int hasAfter;

    /**
     * Sized after the list is adjusted, so index i matches urls.get(i); a failed or null download
     * leaves that slot null.
     */
    private Bitmap[] bitmaps;

    public void setLoadOverListener(LoadOverListener loadOverListener) {
        this.listener = loadOverListener;
    }

    private LoadOverListener listener;

    public GlideDownLoadThread(Context context, List<String> urls, String text) {
        this.mWeakReference = new WeakReference<>(context);
        this.urls = urls;
        this.text = text;
    }

    public GlideDownLoadThread(Context context, List<String> urls, String text, int hasAfter) {
        this.mWeakReference = new WeakReference<>(context);
        this.urls = urls;
        this.text = text;
        this.hasAfter = hasAfter;
    }

    @Override
    public void run() {
        //下载之前，清空之前保存的图片
        DataCleanManager.deleteFolderFile(APPFilePath.PHOTO_SHARE_PATH, true);
        //修改下载地址位置
        LogUtil.d("下载地址数量:", urls.size() + "");
        // Moves the first qrcode URL to the front, e.g. [a, qr, b] becomes [qr, a, b]; if none
        // exists, the last pass inserts one built from the text; an empty list skips the loop and
        // gets nothing inserted.
        for (int y = 0; y < urls.size(); y++) {
            if (urls.get(y).startsWith("http://www.gbtags.com/gb/qrcode?t=")) {
                if (y != 0) {
                    Collections.swap(urls, y, 0);
                }
                break;
            } else {
                if (y == urls.size() - 1) {
                    if (text.contains("{") && text.contains("}")) {
                        // Takes the text between the first "{" and the last "}", e.g. "see {abc}
                        // now" gives "abc".
                        String tagurl = text.substring(text.indexOf("{") + 1, text.lastIndexOf("}"));
                        tagurl = URLEncoder.encode(tagurl);
                        urls.add(0, ("http://www.gbtags.com/gb/qrcode?t=" + tagurl));
                    }
                    break;
                }
            }
        }
        LogUtil.d("修改后下载地址数量:", urls.size() + "");
        bitmaps = new Bitmap[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            //界面已被回收时不再下载
            Context context = mWeakReference.get();
            // Checked before every download so the loop stops once the screen's context has been
            // collected.
            if (context == null) {
                return;
            }
            String url = urls.get(i);
            // Entries without the qrcode prefix are treated as relative paths and joined to the
            // shop host.
            if (!url.startsWith("http://www.gbtags.com/gb/qrcode?t=")) {
                url = "http://www.shop.example/" + urls.get(i);
            }
            LogUtil.d("拼接后的结果", url);
            try {
                // get() blocks this worker thread until the image is decoded; SIZE_ORIGINAL keeps
                // the source dimensions.
                bitmaps[i] = Glide.with(context)
                        .load(url)
                        .asBitmap()
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                if (bitmaps[i] != null) {
                    // 保存图片
                    FileUtil.saveImageToGallery(bitmaps[i], APPFilePath.PHOTO_SHARE_PATH, String.valueOf(i) + String.valueOf(System.currentTimeMillis()) + ".png");
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
                ((BaseActivity) context).runOnUiThread(() -> {
                    ToastUtil.showDefaultToast(context, "部分图片下载失败，请刷新重试");
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
                ((BaseActivity) context).runOnUiThread(() -> {
                    ToastUtil.showDefaultToast(context, "部分图片下载失败，请刷新重试");
                });
            }
        }
        BaseActivity activity = (BaseActivity) mWeakReference.get();
        if (activity == null) {
            return;
        }
        // Both posts go to the same main-thread queue, so the dialog closes before the result
        // callback runs.
        activity.runOnUiThread(() -> {
            if (listener != null) {
                listener.closeDialog();
            }
        });
        activity.runOnUiThread(() -> {
            if (listener != null) {
                // The size is zero only when the caller passed an empty list, because otherwise an
                // entry stays or is added; in that case only the text is returned.
                if (urls.size() > 0) {
                    listener.onOverListener(bitmaps, text, hasAfter == 1);
                } else {
                    listener.onWordListener(text);
                }
            }
        });
    }

    public interface LoadOverListener {
        //下载结束监听
        void onOverListener(Bitmap[] bitmaps, String text, boolean hasAfter);

        void onWordListener(String s);

        //关闭加载框
        void closeDialog();
    }
}
