package com.tormerex.shop.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * 用这个分配内存,就不会频繁内存溢出抛出异常
     *
     * @param activity
     * @param uri
     * @param outWidth  输出图片宽度
     * @param outHeight 输出图片高度
     * @return
     */
    public static Bitmap getBitmapFromUri(Activity activity, Uri uri, float outWidth, float outHeight) {
        try {
            //1.非直接 得到宽和高
            InputStream input = activity.getContentResolver()
                    .openInputStream(uri);
            // First pass only reads the image bounds, so the full pixel data is not loaded just to
            // measure it.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            //内存溢出主要是由高清图片超出内存范围 解决方案:必须优化bitmap，设置一个合适的采样率  解码像素格式
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(input, null, opts);
            //关闭流
            input.close();
            input = null;
            int srcWidth, srcHeight;
            // -1 means the stream could not be decoded as an image.
            if ((srcWidth = opts.outWidth) == -1 || (srcHeight = opts.outHeight) == -1) {
                return null;
            }
            //2.设置缩放比例大小
            int sampleSize = 1; //采样率默认值
            // The sample rate comes from the longer side, or the width of a square image: 4000x3000
            // with outWidth 1000 gives 4.
            if (srcWidth >= srcHeight && srcWidth > outWidth) {
                sampleSize = (int) (srcWidth / outWidth);
            } else if (srcWidth < srcHeight && srcHeight > outHeight) {
                sampleSize = (int) (srcHeight / outHeight);
            }
            if (sampleSize <= 0) {
                sampleSize = 1;
            }
            //采样率:表示缩略图大小为原始图片大小的几分之一
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            //重新打开流
            input = activity.getContentResolver()
                    .openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, opts);
            input.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * bitmap 转 InputStream
     */
    public static InputStream bmToIS(@NonNull Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }


    /**
     * bitmap 转 byte[]
     */
    public static byte[] bmToBytes(@NonNull Bitmap bm) {
        // These are the raw pixels in the bitmap's own config, not an encoded image file, so they
        // are not readable by bytesToBm.
        ByteBuffer buf = ByteBuffer.allocate(bm.getByteCount());
        bm.copyPixelsToBuffer(buf);
        return buf.array();
    }

    /**
     * byte[] 转 bitmap
     */
    public static Bitmap bytesToBm(@NonNull byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 压缩-质量压缩
     *
     * @param bitmap         原始图片
     * @param limitKb        图片最大值
     * @param standardQ 达成值
     * @return
     */
    public static Bitmap qualityCompression(Bitmap bitmap, int limitKb, int standardQ) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes;
        //设置初始压缩质量
        int quality = 100;
        // Each round recycles the passed bitmap and replaces it with a re-decoded copy; callers
        // must not use the original afterwards.
        do {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);//压缩质量
            bitmap.recycle();                 //回收图片内存
            bytes = baos.toByteArray();       //将图片存到字节型数组中
            bitmap = bytesToBm(bytes);       //重组成新图片
            quality = quality - 10;           //每次压缩质量-10%
            baos.reset();                     //重置baos即让下一次的写入覆盖之前的内容(若不重置,则需将图片全部存入)
            LogUtil.d(String.valueOf((bytes.length / 1024)));
        } while ((bytes.length / 1024) > limitKb && quality > standardQ);

        //判断图片大小大于最大值以及是否减值到0以上(若一直无法压缩至最大值,则会将图片压缩至非常模糊,甚至,模糊到什么都看不清,这里要做出取舍,当然,前提是尽量保存图片质量)

        return bitmap;
    }

    /**
     * 压缩-降低采样率
     */
    public static Bitmap samplingRateCompression(Bitmap bitmap, int samplingSize, int standardLimit) {
        // samplingSize and standardLimit feed no size check here. The bitmap is decoded again from
        // its PNG encoding (bmToIS); bmToBytes gives raw pixels, which no decoder reads.
        // Bitmap缩放:降低采样率
        BitmapFactory.Options options = new BitmapFactory.Options();
        //设置缩小系数
        options.inSampleSize = samplingSize;//一般为2的倍数
        //生成新图
        return BitmapFactory.decodeStream(bmToIS(bitmap), null, options);
    }

    /**
     * Bitmap转file
     *
     * @param bitmap
     * @param fileParent
     * @param fileName
     * @return
     */
    public static File bmToImageFile(Bitmap bitmap, String fileParent, String fileName) {
        File tempFile = FileUtil.createDirs(fileParent, fileName);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile))) {
            //png 100
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return tempFile;
    }


    /**
     * 采样率压缩 质量压缩
     * File
     *
     * @param file
     * @return
     */
    public static Bitmap getBitmapFromFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //图片分辨率以480x800为标准
        float targetHeight = 800f;//这里设置高度为800f
        float targetWidth = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int sampleSize = 1;//sampleSize=1表示不缩放
        // With the 480x800 target, a 1920x1080 picture gives sampleSize = 4, and a 1000x1000 one
        // sampleSize = 2.
        if (originalWidth >= originalHeight && originalWidth > targetWidth) {//如果宽度大的话根据宽度固定大小缩放
            sampleSize = (int) (originalWidth / targetWidth);
        } else if (originalWidth < originalHeight && originalHeight > targetHeight) {//如果高度高的话根据高度固定大小缩放
            sampleSize = (int) (originalHeight / targetHeight);
        }
        if (sampleSize <= 0)
            sampleSize = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = sampleSize;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = new FileInputStream(file);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        //质量压缩
        return qualityCompression(bitmap, 100, 20);
    }


    /**
     * Returns JPEG bytes of at most 32 KB, unless quality has already dropped to 10 before that
     * size is reached.
     */
    public static byte[] bitmap2Bytes(Bitmap bitMap) {
        int quality = 100;//初始为100

        //将Bitmap压缩成JPEG编码，质量为100%存储
        //使用ByteArrayOutputStream获得压缩后的图片数据
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, output);

        //循环判断图片内存是否大于指定内存，如果大于，继续压缩
        while (output.toByteArray().length / 1024 > 32 && quality > 10) {
            output.reset(); //重置baos即清空baos
            bitMap.compress(Bitmap.CompressFormat.JPEG, quality, output);//这里压缩quality%，把压缩后的数据存放到baos中
            quality -= 10;
        }

        //返回压缩后的图片数据
        return output.toByteArray();
    }
}
