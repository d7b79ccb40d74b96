/*
 * Static helpers that ask the package manager and activity manager about this app and its
 * environment: the package name inside an APK file, the installed package list, this app's version
 * code and name, and whether a service is running. Each method gets its own system service from
 * the Context passed in, and no state is shared between them. Most failures are logged and turned
 * into a fallback value such as null, 0, "0.0" or false.
 */
package com.hpplay.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppUtil {
    private static final String TAG = "AppUtil";

    /**
     * Reads the package name from an APK file on disk without installing it, and returns null when
     * the archive cannot be parsed.
     */
    public static String getAPKPackageName(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.packageName;
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when the package manager call throws, so callers must check
     * for null.
     */
    public static List<PackageInfo> getPackageInfos(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getInstalledPackages(0);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return null;
    }

    /**
     * Falls back to 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return versionCode;
    }

    /**
     * A null context is rejected at the start. Only a missing package falls back to the default
     * "0.0"; any other exception propagates.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not null");
        }
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String version = "0.0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            LeLog.w(TAG, "isServiceRunning ActivityManager is null");
            return false;
        }
        // Only the first 200 running services are checked.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(200);
        if (services == null || services.isEmpty()) {
            LeLog.w(TAG, "isServiceRunning ActivityManager.RunningServiceInfo is empty");
            return false;
        }
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // This is a substring match on the class name, so serviceName "PlayService" also
            // matches "com.example.MyPlayService".
            if (runningServiceInfo.service.getClassName().contains(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
