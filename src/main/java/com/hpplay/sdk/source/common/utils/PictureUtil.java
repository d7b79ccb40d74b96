/*
 * Loads an image file at a reduced power-of-two sample size: one decode reads only the bounds,
 * then a second decode loads the pixels.
 */
package com.hpplay.sdk.source.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {

    /**
     * Decodes the image file, halving it while it is still over twice the given size in either
     * direction. Null when the file can't be decoded.
     */
    public static Bitmap compressBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // E.g. 4000x3000 for a 1000x1000 target: sample 2 gives 2000x1500, and neither is over
        // 2000, so the loop stops at 2.
        while (options.outWidth / sample > width * 2 || options.outHeight / sample > height * 2) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
