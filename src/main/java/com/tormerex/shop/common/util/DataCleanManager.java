/*
 * Measures and deletes cache files on disk. deleteFolderFile walks a directory depth-first and
 * deletes the children before the folder itself. Both clean methods call it with deleteThisPath
 * false, so the directories stay in place for later writes. getFolderSize adds up file lengths
 * recursively, and getFormatSize turns that byte count into a readable string with two decimals.
 */
package com.tormerex.shop.common.util;

import android.content.Context;

import com.tormerex.shop.model.param.APPFilePath;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存统计与清理
 */
public class DataCleanManager {

    /**
     * 清除应用内部缓存 /data/data/包名/cache
     */
    public static void cleanInternalCache(Context context) {
        deleteFolderFile(context.getCacheDir().getAbsolutePath(), false);
    }

    /**
     * 清除应用自己的缓存目录（网页缓存、分享图片、压缩图片、拍照图片），保留目录本身
     */
    public static void cleanAPPCache() {
        deleteFolderFile(APPFilePath.WEBVIEW_CACHE_DIR, false);
        deleteFolderFile(APPFilePath.PHOTO_SHARE_PATH, false);
        deleteFolderFile(APPFilePath.PHOTO_COMPRESS_PATH, false);
        deleteFolderFile(APPFilePath.PHOTO_PATH, false);
    }

    /**
     * 文件或文件夹大小（字节），不存在时为 0
     */
    public static long getFolderSize(File file) {
        long size = 0;
        // listFiles returns null for a plain file or for a path that does not exist. File.length
        // then gives the file's size, or 0 for a missing path.
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        for (File child : files) {
            size += child.isDirectory() ? getFolderSize(child) : child.length();
        }
        return size;
    }

    /**
     * 删除目录下的所有文件
     *
     * @param filePath       文件或目录路径
     * @param deleteThisPath 是否连同该目录（或文件）本身一起删除
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                // Children are always deleted with true, so nested folders are emptied and then
                // removed. Only the top-level path follows deleteThisPath.
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            // This runs after the children are gone, because File.delete fails on a directory that
            // is not empty.
            file.delete();
        }
    }

    /**
     * 格式化大小：Byte、KB、MB、GB、TB，保留两位小数
     */
    public static String getFormatSize(double size) {
        // Each step divides by 1024 and stops at the first unit whose value is below the next
        // unit. For example, 1536 bytes gives 1.5 and prints "1.50KB", while 1000 bytes stays
        // "1000Byte".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return (long) size + "Byte";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // The value passes through Double.toString, so HALF_UP rounds the short decimal text
            // rather than the full binary expansion.
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }
}
