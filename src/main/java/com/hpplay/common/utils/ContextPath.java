/*
 * Turns a folder name into an absolute path string. Only the path is built; no folder is created
 * on disk.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Named folders of the SDK: "sdcard_hpplay" is the hpplay folder on external storage, any other
 * name a folder of that name under the app's files directory.
 */
public class ContextPath {
    private final Context context;

    public ContextPath(Context context) {
        this.context = context;
    }

    public String getPath(String name) {
        if ("sdcard_hpplay".equals(name)) {
            // This branch ignores the context, so every caller gets the same external folder.
            return jointPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "hpplay");
        }
        return jointPath(context.getFilesDir().getAbsolutePath(), name);
    }

    public static String jointPath(String parent, String child) {
        // File joins the two parts with one separator: ("/data/files", "logs") gives
        // "/data/files/logs".
        return new File(parent, child).getPath();
    }
}
