/*
 * Runs the mirroring capture session. Start commands carry a mode under switchKey:
 * MODE_STORE_SETTINGS saves the receiver, size, bitrate, audio flag, screen code, session id and
 * uri, and MODE_STOP_CAPTURE ends the session. A bound client supplies the MediaProjection and
 * listener through LocalBinder and then calls startCapture. startCapture chooses a sender version
 * from the receiver's extras and starts a MirrorController. While capture runs, accelerometer
 * events trigger orientation updates to the controller; if reading the rotation fails,
 * ServiceHandler fixes the orientation after a delay and stops listening.
 */
package com.hpplay.sdk.source.mirror;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;

import java.lang.ref.WeakReference;

/**
 * Bound service that runs the capture session. It takes a partial wake lock on the first start
 * command, held until it is destroyed, and keeps a 1×1 overlay window. It follows display rotation
 * through the accelerometer to tell the controller the orientation.
 */
public class ScreenCastService extends Service {
    private SensorManager sensorManager;
    private ServiceHandler serviceHandler;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private TextView overlayView;
    private PowerManager.WakeLock wakeLock;
    private static final String wakeLockTag = "com.hpplay.sdk.source.mirrorcast.ScreenCastService";
    private int height;
    private int width;
    private MirrorController mirrorController;
    private int sensorType;
    private BrowserInfo browserInfo;
    private String deviceModel;
    private MediaProjection mediaProjection;
    private ILelinkPlayerListener playerListener;
    /**
     * Makes the wake lock be acquired once across repeated start commands, so the single release
     * in onDestroy balances it.
     */
    private boolean firstStart = true;
    private int bitrate;
    private String screenCode;
    private String sessionId;
    private String uri;
    private boolean audioEnabled = false;
    private boolean isTablet = false;
    private static final String tag = "ScreenCastService";
    /**
     * Same string as LelinkMirrorPlayer.hasWindowPermissKey. addOverlayView clears it on failure
     * so the player checks the overlay permission again.
     */
    public static final String permissionKey = "key_has_window_permiss";
    public static final String browserInfoKey = "key_browserinfo";
    /**
     * An int extra selecting the start-command mode. When it is missing, getIntExtra returns -1
     * and no settings change.
     */
    public static final String switchKey = "mirrorSwtich";
    public static final int MODE_STOP_CAPTURE = 1;
    public static final int MODE_STORE_SETTINGS = 0;
    public static final int MSG_RETRY = 10;
    public static final int ORIENTATION_LANDSCAPE = 3;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_REVERSE = 4;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;

    private static class ServiceHandler extends Handler {
        /**
         * The weak reference lets a pending delayed message run without keeping a destroyed
         * service reachable.
         */
        private WeakReference<ScreenCastService> weakService;

        ServiceHandler(ScreenCastService service) {
            this.weakService = new WeakReference<>(service);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clears every queued message first, so several retries queued by repeated failures
            // result in a single run.
            removeCallbacksAndMessages(null);
            ScreenCastService service = weakService.get();
            if (service == null) {
                return;
            }
            if (service.mirrorController != null) {
                // Fixes the orientation at 2 and stops sensor updates. They resume only when
                // startCapture registers the listener again.
                service.mirrorController.setOrientation(2);
            }
            if (service.sensorManager != null) {
                service.sensorManager.unregisterListener(service.sensorListener);
            }
        }
    }

    private void initSensor() {
        // windowManager is set by addOverlayView, which onCreate calls first. The listener itself
        // is registered only in startCapture.
        if (windowManager != null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorType = Sensor.TYPE_ACCELEROMETER;
        }
    }

    final SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            LeLog.i(tag, "onAccuracyChanged");
        }

        // The accelerometer values are ignored; each event only triggers a read of the display
        // rotation. A phone maps ROTATION_0 and ROTATION_180 to 1 and ROTATION_90 and ROTATION_270
        // to 2, and isTablet swaps them. For example, a tablet at ROTATION_90 sends 1.
        public void onSensorChanged(SensorEvent sensorEvent) {
            switch (sensorEvent.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    LeLog.d(tag, "isPad------------->" + isTablet);
                    try {
                        switch (windowManager.getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0:
                                LeLog.d(tag, "--------Surface.ROTATION_0---------");
                                if (mirrorController != null) {
                                    mirrorController.setOrientation(isTablet ? 2 : 1);
                                }
                                break;
                            case Surface.ROTATION_90:
                                LeLog.d(tag, "----------Surface.ROTATION_90--------");
                                if (mirrorController != null) {
                                    mirrorController.setOrientation(isTablet ? 1 : 2);
                                }
                                break;
                            case Surface.ROTATION_180:
                                LeLog.d(tag, "----------Surface.ROTATION_180-------");
                                if (mirrorController != null) {
                                    mirrorController.setOrientation(isTablet ? 2 : 1);
                                }
                                break;
                            case Surface.ROTATION_270:
                                LeLog.d("ROTATION", "-----------Surface.ROTATION_270-------");
                                if (mirrorController != null) {
                                    mirrorController.setOrientation(isTablet ? 1 : 2);
                                }
                                break;
                        }
                        return;
                    } catch (Exception e) {
                        LeLog.w(tag, e);
                        if (serviceHandler != null) {
                            // Events keep arriving while the read fails, so each failure queues
                            // another retry one second later. The handler clears them all when it
                            // runs.
                            serviceHandler.sendEmptyMessageDelayed(MSG_RETRY, 1000);
                        }
                        return;
                    }
                default:
                    return;
            }
        }
    };

    private void addOverlayView() {
        // Assigned before the try, so initSensor can proceed even when adding the overlay fails.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams.format = PixelFormat.RGBA_8888;
            // Not focusable and not touchable, so the 1×1 transparent view takes no input away
            // from other windows.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            overlayView = new TextView(getApplicationContext());
            overlayView.setHeight(1);
            overlayView.setWidth(1);
            overlayView.setBackgroundColor(Color.TRANSPARENT);
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            LeLog.w(tag, e);
            // Clears the cached permission flag, so the player checks the overlay permission again
            // on the next start.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(permissionKey, false).commit();
        }
    }

    /**
     * Once the controller is null, repeated calls only unregister the sensor listener again.
     */
    private void stopCapture() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (this.mirrorController != null) {
            this.mirrorController.stopMirror();
            this.mirrorController = null;
        }
    }

    public void startCapture() {
        // Ends any earlier session first, so at most one controller runs. browserInfo must come
        // from an earlier MODE_STORE_SETTINGS command; without it the method returns after
        // stopping.
        stopCapture();
        if (browserInfo == null) {
            return;
        }

        // sensorManager is null when initSensor found no window manager, and then orientation is
        // never updated.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_NORMAL);
        }

        String vv = browserInfo.getExtras().get("vv");
        MirrorSession mirrorSession;
        // vv "2" with htv "2" builds the sender that takes a screen code and audio mode, vv "2"
        // with any other htv builds the short MirrorSenderV2, and any other vv, including a
        // missing one, uses MirrorSenderV1.
        if (!TextUtils.isEmpty(vv) && TextUtils.equals(vv, "2")) {
            String htv = browserInfo.getExtras().get("htv");
            if (!TextUtils.isEmpty(htv) && htv.equals("2")) {
                int mirroraudio = 0;
                if (!TextUtils.isEmpty(browserInfo.getExtras().get("atv"))) {
                    // An atv of "1" gives mirroraudio 1. A missing atv or a value outside "0"–"2"
                    // leaves it at 0.
                    switch (browserInfo.getExtras().get("atv")) {
                        case "0":
                            mirroraudio = 0;
                            break;
                        case "1":
                            mirroraudio = 1;
                            break;
                        case "2":
                            mirroraudio = 2;
                            break;
                    }
                }
                mirrorSession = new MirrorSenderV2(getApplicationContext(), browserInfo, width, height, screenCode, mirroraudio, uri);
            } else {
                mirrorSession = new MirrorSenderV2(getApplicationContext(), browserInfo, width, height, uri);
            }
        } else {
            mirrorSession = new MirrorSenderV1(getApplicationContext(), browserInfo, width, height, screenCode, uri);
        }
        // mediaProjection must already be set through setMediaProjection, or null is passed on.
        // bitrate, audioEnabled and sessionId come from the last stored settings.
        mirrorController = new MirrorController(mirrorSession, mediaProjection, playerListener, bitrate, audioEnabled, sessionId);//创建投射
        mirrorController.start();
    }

    public class LocalBinder extends Binder {
        /**
         * Binding happens in the same process, so the client gets this instance and calls
         * setMediaProjection, setPlayerListener and startCapture on it directly.
         */
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        this.playerListener = playerListener;
    }


    public boolean isTablet(Context context) {
        // Size classes LARGE and XLARGE count as a tablet, because the masked values rise from
        // small to xlarge.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LeLog.d(tag, "onBind");
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LeLog.d(tag, "onCreate");
        serviceHandler = new ServiceHandler(this);
        deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        addOverlayView();
        isTablet = isTablet(getApplicationContext());
        initSensor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (windowManager != null && overlayView != null) {
            try {
                windowManager.removeViewImmediate(overlayView);
            } catch (Exception e) {
                LeLog.w(tag, e);
            }
        }
        stopCapture();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LeLog.d(tag, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            if (firstStart) {
                firstStart = false;
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                wakeLock.acquire();
            }
            int mode = intent.getIntExtra(switchKey, -1);
            switch (mode) {
                case MODE_STOP_CAPTURE:
                    // Stopping capture keeps the wake lock and the service itself running until
                    // onDestroy.
                    stopCapture();
                    break;
                case MODE_STORE_SETTINGS:
                    // Only stores the settings; capture starts when a bound client calls
                    // startCapture. Missing extras fall back to 0, false or null, so a missing
                    // size gives 0×0.
                    browserInfo = intent.getParcelableExtra(browserInfoKey);
                    height = intent.getIntExtra(MirrorManagerImpl.heightResolutionKey, 0);
                    width = intent.getIntExtra(MirrorManagerImpl.widthResolutionKey, 0);
                    bitrate = intent.getIntExtra(MirrorManagerImpl.bitrateKey, 0);
                    audioEnabled = intent.getBooleanExtra(MirrorManagerImpl.audioOnOffKey, false);
                    screenCode = intent.getStringExtra(MirrorManagerImpl.screenCodeKey);
                    sessionId = intent.getStringExtra("key_session_id");
                    uri = intent.getStringExtra(MirrorManagerImpl.uriKey);
                    break;
            }
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
