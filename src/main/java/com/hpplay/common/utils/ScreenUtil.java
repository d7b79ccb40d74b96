/*
 * Reads the display's full pixel size for the orientation it has now.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics does not subtract the system decorations, unlike getMetrics. The metrics
        // are rebuilt on every call, so width and height swap right after a rotation.
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Width of the whole screen in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }
}
