/*
 * Wraps broadcasts and activity launches so that exceptions are logged instead of propagated. A
 * failed broadcast is retried once as a new Intent whose action is the package name joined to the
 * original action.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.content.Intent;

public class ComponentTrigger {
    private static final String TAG = "ComponentTrigger";

    private static void sendBroadCastWithPackageName(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Only the action carries over. With package "com.example.app" and action "PLAY", the
            // fallback action is "com.example.app.PLAY"; extras, data and component are dropped.
            Intent fallback = new Intent(context.getPackageName() + "." + action);
            context.sendBroadcast(fallback);
        } catch (Exception e) {
            LeLog.w(TAG, "cf 2");
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            LeLog.w(TAG, "cf 1");
            sendBroadCastWithPackageName(context, intent);
        }
    }

    public static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LeLog.w(TAG, "cf 3");
        }
    }
}
