/*
 * Loads an image from a URL into an ImageView with Glide, cropped to the centre and shown as a
 * circle, with a default thumbnail while it loads.
 */
package com.tormerex.shop.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.tormerex.shop.R;

/**
 * 图片加载处理
 */
public class ImageUtil {
                /**
                 * A url without "http:" or "https:" is treated as a relative path on the shop host.
                 */
                public static void glideLoadImage(String url, ImageView imageView, Activity activity){
                                String imageUrl;
                                // The check looks anywhere in the string, not only at its start; a
                                // null url throws NullPointerException.
                                if (!url.contains("http:") && !url.contains("https:")){
                                                imageUrl="http://www.shop.example/"+url;
                                }else {
                                                imageUrl=url;
                                }

                                // asBitmap makes Glide hand over a Bitmap, so the target below can
                                // wrap it; centerCrop fills the view before the circle is cut.
                                Glide.with(activity).load(imageUrl).asBitmap().centerCrop().placeholder(R.drawable.default_thumb).into(new BitmapImageViewTarget(imageView) {
                                                @Override
                                                protected void setResource(Bitmap resource) {
                                                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                                                                // setCircular rounds to half the shorter side, so
                                                                // the centre-cropped image shows as a full circle.
                                                                circularBitmapDrawable.setCircular(true);
                                                                imageView.setImageDrawable(circularBitmapDrawable);
                                                }
                                });



                }
}
