/*
 * Immutable event carrying the URI of a photo that was taken or picked.
 */
package com.tormerex.shop.model.msg;

import android.net.Uri;

/**
 * 拍照或相册选取的图片
 */
public class PhotoMessage {

    private Uri uri;

    public PhotoMessage(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
