/*
 * Exposes native WebP decoding and encoding, loading the webpbackport library once when the class
 * is first initialized.
 */
package com.fenneza.libwebp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class WebPFactory {
    static {
        System.loadLibrary("webpbackport");
    }

    // WebP Native calls
    public static native Bitmap nativeDecodeByteArray(byte[] input, BitmapFactory.Options opts);
    public static native byte[] nativeEncodeBitmap(Bitmap bit, int quality);
}
