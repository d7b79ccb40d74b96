/*
 * Keeps a history of receivers in a SQLite table keyed by uid and reports changes to a
 * DeviceRepositoryListener. addDevice, deleteDevice and syncDevices only post messages;
 * handleMessage runs save, delete or getDevices on the handler's looper and posts each result to
 * the listener through a main-thread handler. getDevices can also be called directly, and then it
 * reads on the caller's thread. start opens the database early on the looper. stop drops queued
 * messages before closing the helper and quitting that looper.
 */
package com.hpplay.sdk.source.devicemgr.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.devicemgr.repository.DeviceRepositoryListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The local device history: receivers connected with a uid, one row per uid in a SQLite table.
 * Writes and syncs run on this handler's looper; their results reach the listener on the main
 * thread.
 */
public class LocalDeviceHandler extends Handler {
    private static final String TAG = "LocalDeviceHandler";
    private static final String DB_NAME = "hpplay_source_devices.db";
    private static final String TABLE = "local_device";
    /**
     * These are the what codes handleMessage switches on; MSG_SYNC carries toCloud in arg1, while
     * the other two carry the LelinkServiceInfo in obj.
     */
    private static final int MSG_ADD = 1;
    private static final int MSG_SYNC = 2;
    private static final int MSG_DELETE = 3;
    private final DeviceOpenHelper helper;
    /**
     * Listener callbacks are posted here, so they run on the main thread whichever looper this
     * handler was built with.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The listener is read when a result is delivered on the main thread, so whichever listener is
     * set at that moment gets the result.
     */
    private DeviceRepositoryListener listener;

    public LocalDeviceHandler(Context context, Looper looper) {
        super(looper);
        helper = new DeviceOpenHelper(context);
    }

    public void setListener(DeviceRepositoryListener listener) {
        this.listener = listener;
    }

    /**
     * Entries without a uid are not kept.
     */
    public void addDevice(LelinkServiceInfo info) {
        // The uid is the table's primary key, so an entry without one could neither be stored nor
        // replaced.
        if (info == null || TextUtils.isEmpty(info.getUid())) {
            LeLog.i(TAG, "addDevice no uid, not kept");
            return;
        }
        // The info object itself travels in the message and is read later on the looper, so the
        // values it holds at that time are what gets saved.
        obtainMessage(MSG_ADD, info).sendToTarget();
    }

    public void deleteDevice(LelinkServiceInfo info) {
        if (info == null || TextUtils.isEmpty(info.getUid())) {
            return;
        }
        obtainMessage(MSG_DELETE, info).sendToTarget();
    }

    /**
     * Reads the history; toCloud hands it to onLocalAddToCloud, otherwise to onSync.
     */
    public void syncDevices(boolean toCloud) {
        // For example, syncDevices(true) sends arg1 1, which handleMessage turns back into toCloud
        // true.
        obtainMessage(MSG_SYNC, toCloud ? 1 : 0, 0).sendToTarget();
    }

    /**
     * The history, newest first. Reads on the caller's thread.
     */
    public List<LelinkServiceInfo> getDevices() {
        List<LelinkServiceInfo> devices = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only uid, name and ip are read; time serves just for ordering, so a device saved
            // again moves to the front.
            cursor = helper.getReadableDatabase().query(TABLE, new String[]{"uid", "name", "ip"},
                    null, null, null, null, "time DESC");
            while (cursor.moveToNext()) {
                // Each row becomes a JSONObject with the uid under "u" and the name under "name",
                // which updateBySyncJSONObject reads into the info; the ip is set separately
                // afterwards.
                JSONObject tv = new JSONObject();
                tv.put("u", cursor.getString(0));
                tv.put("name", cursor.getString(1));
                LelinkServiceInfo info = new LelinkServiceInfo();
                info.updateBySyncJSONObject(tv);
                info.setIp(cursor.getString(2));
                devices.add(info);
            }
        } catch (JSONException e) {
            LeLog.w(TAG, e);
        } catch (RuntimeException e) {
            LeLog.w(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return devices;
    }

    public void start() {
        post(new Runnable() {
            @Override
            public void run() {
                // Opening the writable database here runs onCreate on the first run, so the table
                // exists before the first add.
                helper.getWritableDatabase();
            }
        });
    }

    /**
     * Closes the database and ends the looper thread; pending work is dropped.
     */
    public void stop() {
        // Queued adds, deletes and syncs are removed first, so their callbacks never come; the
        // close is then posted behind any message still being handled.
        removeCallbacksAndMessages(null);
        post(new Runnable() {
            @Override
            public void run() {
                helper.close();
                // Once the looper quits, its thread ends and messages sent to this handler
                // afterwards are not delivered.
                getLooper().quit();
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ADD:
                final LelinkServiceInfo info = (LelinkServiceInfo) msg.obj;
                final int code = save(info) ? DeviceRepositoryListener.RESULT_SUCCESS
                        : DeviceRepositoryListener.RESULT_FAILURE;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdd(code, info);
                        }
                    }
                });
                break;
            case MSG_SYNC:
                final boolean toCloud = msg.arg1 == 1;
                // The list is read here on the looper and handed to the main thread already
                // complete.
                final List<LelinkServiceInfo> devices = getDevices();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (toCloud) {
                            listener.onLocalAddToCloud(devices);
                        } else {
                            // A local sync always reports success; a read failure shows only as a
                            // shorter or empty list.
                            listener.onSync(DeviceRepositoryListener.RESULT_SUCCESS, devices);
                        }
                    }
                });
                break;
            case MSG_DELETE:
                final LelinkServiceInfo deleted = (LelinkServiceInfo) msg.obj;
                final int result = delete(deleted) ? DeviceRepositoryListener.RESULT_SUCCESS
                        : DeviceRepositoryListener.RESULT_FAILURE;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDelete(result, deleted);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * One row per uid: a receiver connected again replaces its row with the newer name, IP and time.
     */
    private boolean save(LelinkServiceInfo info) {
        ContentValues values = new ContentValues();
        values.put("uid", info.getUid());
        values.put("name", info.getName());
        values.put("ip", info.getIp());
        values.put("time", System.currentTimeMillis());
        try {
            // insertWithOnConflict returns -1 when no row was written; with CONFLICT_REPLACE an
            // existing row with the same uid is removed and the new one inserted, so saving uid
            // "a" twice leaves one row with the later time.
            return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (RuntimeException e) {
            LeLog.w(TAG, e);
            return false;
        }
    }

    private boolean delete(LelinkServiceInfo info) {
        try {
            // True only when a row matched, so deleting a uid that was never saved reports
            // RESULT_FAILURE.
            return helper.getWritableDatabase().delete(TABLE, "uid = ?", new String[]{info.getUid()}) > 0;
        } catch (RuntimeException e) {
            LeLog.w(TAG, e);
            return false;
        }
    }

    private static class DeviceOpenHelper extends SQLiteOpenHelper {
        DeviceOpenHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The uid PRIMARY KEY is what makes save replace rather than duplicate; time holds
            // System.currentTimeMillis for the newest-first order.
            db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT PRIMARY KEY, name TEXT, ip TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
