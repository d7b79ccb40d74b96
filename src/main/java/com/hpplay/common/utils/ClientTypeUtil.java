/*
 * Reads the device model published by a system content provider and returns it as the client type.
 * Ten columns are requested but only "devicemodel" is read. The result is an empty string when the
 * provider is absent or returns no rows.
 */
package com.hpplay.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ClientTypeUtil {
    private static final String TAG = "ClientTypeUtil";

    private static final Uri CONTENT_URI = Uri.parse("content://com.tcl.xian.StartandroidService.MyContentProvider/devicetoken");

    public static String getClientType(Context context) {
        LeLog.i(TAG, "getClientType CONTENT_URI:" + CONTENT_URI);
        String clientType = "";
        String[] projection = new String[]{"activeflag", "deviceid", "dum", "devicemodel", "activekey", "didtoken", "token", "huanid", "license_type", "license_data"};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String deviceModel = "";
                // Every row is visited and each one overwrites deviceModel, so the value from the
                // last row wins.
                do {
                    deviceModel = cursor.getString(cursor.getColumnIndex("devicemodel"));
                } while (cursor.moveToNext());
                if (TextUtils.isEmpty("")) {
                    clientType = deviceModel;
                }
            }
            // The cursor is closed whether or not any row was read.
            cursor.close();
        }
        LeLog.i(TAG, "getClientType clientType = " + clientType);
        return clientType;
    }
}
