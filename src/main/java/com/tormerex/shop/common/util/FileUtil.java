/*
 * Writes bitmaps to files and reads files back as bytes. createDirs makes sure the parent folder
 * exists and returns the target File, which saveImageToGallery then fills with a PNG encoding of
 * the bitmap; fileToBytes reads a whole file into memory.
 */
package com.tormerex.shop.common.util;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * 创建目录
     *
     * @param fileParentPath
     * @param fileName
     * @return
     */
    public static File createDirs(String fileParentPath, String fileName) {
        File parentPath = new File(fileParentPath);
        //若文件夹不存在则创建
        if (!parentPath.exists()) {
            // If the folder cannot be made, mkdirs returns false and the failure shows only when
            // the file is later opened for writing.
            parentPath.mkdirs();
        }
        // Only the File object is returned; the file itself is not created here.
        return new File(fileParentPath, fileName);
    }


    /**
     * @param bmp        图片
     * @param filePath   文件存储路径
     * @param fileName   存储文件名字
     * @return
     */
    public static File saveImageToGallery(Bitmap bmp, @NonNull String filePath, @NonNull String fileName) {
        File currentFile = createDirs(filePath, fileName);
        FileOutputStream fos = null;
        try {
            // null is returned when writing failed.
            fos = new FileOutputStream(currentFile);  // 若文件已存在会被覆盖
            // PNG is lossless, so the quality value 100 has no effect on its output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);  //压缩保存图片
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    // Closing sits in finally so the stream is released on both the success and
                    // the failure path; a close error is only printed.
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return currentFile;

    }


    /**
     * File to byte[]
     * InputStream 等同逻辑
     */
    public static @Nullable
    byte[] fileToBytes(@NonNull File file) {
        // Stays null when opening or reading fails, including a missing file, so callers must
        // check for null; an empty file gives an empty array.
        @Nullable byte[] out = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            // Only the len bytes filled by each read are copied, since the last chunk is usually
            // shorter than 1024.
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            out = outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

}
