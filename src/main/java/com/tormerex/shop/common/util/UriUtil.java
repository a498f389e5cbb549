/*
 * Turns a Uri into a size or a readable file path. Uris that are not content Uris are treated as
 * file paths. Content Uris are queried through ContentResolver, and getRealFilePath falls back to
 * copying the content into the cache directory when no _data column gives a path.
 */
package com.tormerex.shop.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uri 工具
 */
public class UriUtil {

    /**
     * Uri 对应内容的大小（字节）
     */
    public static long getUriSize(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Any scheme other than content, file included, is read as a local path; a missing
            // file gives 0.
            return new File(uri.getPath()).length();
        }
        // try-with-resources closes the cursor. A null cursor or an empty result falls through to
        // 0.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    /**
     * Uri 转文件路径：file 直接取路径，媒体库 content 取 _data 列；
     * 没有 _data 列（如 FileProvider）时把内容复制到缓存目录，返回副本路径
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // getColumnIndex returns -1 when the provider does not expose the _data column.
                if (index > -1) {
                    path = cursor.getString(index);
                }
            }
        }
        if (path == null) {
            // The timestamp keeps copies apart. The .jpg suffix is used whatever the content type
            // is.
            File copy = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                // A failed copy is only logged, and the path of the cache file is returned anyway.
                e.printStackTrace();
            }
            path = copy.getAbsolutePath();
        }
        return path;
    }
}
