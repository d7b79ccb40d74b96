package com.hpplay.sdk.source.mirror;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;

/**
 * Headless fragment that asks for the screen-capture permission on behalf of MirrorManagerImpl.
 * With the permission granted it takes the MediaProjection, hands the capture settings to
 * ScreenCastService through a start command and, once bound, gives the service the projection and
 * the listener and starts the capture.
 */
public class MirrorPermissionFragment extends Fragment {
    private static final String tag = "MirrorPermissionFragment";
    private static final int REQUEST_MEDIA_PROJECTION = 1;

    private Context context;
    private ILelinkPlayerListener playerListener;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ScreenCastService screenCastService;
    private BrowserInfo browserInfo;
    private boolean bound;
    private int width;
    private int height;
    private int bitrate;
    private boolean audioEnabled;
    private String sessionId;
    private String uri;
    private String screenCode;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LeLog.d(tag, "onServiceConnected");
            if (!(binder instanceof ScreenCastService.LocalBinder)) {
                LeLog.w(tag, "unexpected binder " + binder);
                return;
            }
            screenCastService = ((ScreenCastService.LocalBinder) binder).getService();
            screenCastService.setMediaProjection(mediaProjection);
            screenCastService.setPlayerListener(playerListener);
            screenCastService.startCapture();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LeLog.d(tag, "onServiceDisconnected");
            screenCastService = null;
        }
    };

    public static MirrorPermissionFragment newInstance(int width, int height, int bitrate, boolean audioEnabled,
                                                       String sessionId, String uri, String screenCode) {
        MirrorPermissionFragment fragment = new MirrorPermissionFragment();
        fragment.updateParams(width, height, bitrate, audioEnabled, sessionId, uri, screenCode);
        return fragment;
    }

    /**
     * The application context; the service is started and bound through it so it outlives the
     * activity.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Takes effect on the next startMirror; a running capture keeps the settings it started with.
     */
    public void updateParams(int width, int height, int bitrate, boolean audioEnabled, String sessionId,
                             String uri, String screenCode) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.audioEnabled = audioEnabled;
        this.sessionId = sessionId;
        this.uri = uri;
        this.screenCode = screenCode;
    }

    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Ends any capture still running, then asks the system for the capture permission. The answer
     * arrives in onActivityResult.
     */
    public void startMirror(BrowserInfo browserInfo) {
        this.browserInfo = browserInfo;
        if (context == null && getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        if (context == null) {
            LeLog.w(tag, "startMirror without context");
            return;
        }
        stopMirror();
        try {
            projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        } catch (Exception e) {
            LeLog.w(tag, e);
            notifyError(ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED);
        }
    }

    /**
     * A refused or empty answer gives 211000/211002. A granted one starts the service with the
     * settings; capture begins when the binding is made.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }
        LeLog.i(tag, "onActivityResult resultCode " + resultCode);
        if (resultCode != Activity.RESULT_OK || data == null) {
            notifyError(ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_REJECT_PERMISSION);
            return;
        }
        try {
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        } catch (Exception e) {
            LeLog.w(tag, e);
        }
        if (mediaProjection == null) {
            notifyError(ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_REJECT_PERMISSION);
            return;
        }
        startCastService();
    }

    private void startCastService() {
        Intent intent = new Intent(context, ScreenCastService.class);
        // Switch value 0 (MODE_STORE_SETTINGS) only stores the session settings in the service;
        // the capture itself starts from onServiceConnected.
        intent.putExtra(ScreenCastService.switchKey, ScreenCastService.MODE_STORE_SETTINGS);
        intent.putExtra(ScreenCastService.browserInfoKey, browserInfo);
        intent.putExtra(MirrorManagerImpl.widthResolutionKey, width);
        intent.putExtra(MirrorManagerImpl.heightResolutionKey, height);
        intent.putExtra(MirrorManagerImpl.bitrateKey, bitrate);
        intent.putExtra(MirrorManagerImpl.audioOnOffKey, audioEnabled);
        intent.putExtra(MirrorManagerImpl.screenCodeKey, screenCode);
        intent.putExtra(Constant.KEY_SESSION_ID, sessionId);
        intent.putExtra(MirrorManagerImpl.uriKey, uri);
        context.startService(intent);
        bound = context.bindService(new Intent(context, ScreenCastService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        LeLog.d(tag, "bindService " + bound);
    }

    /**
     * Stops the capture in the service (switch value 1, MODE_STOP_CAPTURE), unbinds and stops the
     * service and ends the projection. Does nothing when no capture was started.
     */
    public void stopMirror() {
        if (context == null || (!bound && mediaProjection == null)) {
            return;
        }
        Intent intent = new Intent(context, ScreenCastService.class);
        intent.putExtra(ScreenCastService.switchKey, ScreenCastService.MODE_STOP_CAPTURE);
        try {
            context.startService(intent);
        } catch (Exception e) {
            // A background app may not start services; stopService below still ends the capture
            // through the service's onDestroy.
            LeLog.w(tag, e);
        }
        if (bound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                LeLog.w(tag, e);
            }
            bound = false;
        }
        screenCastService = null;
        context.stopService(new Intent(context, ScreenCastService.class));
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private void notifyError(int what, int extra) {
        SourceDataReport.getInstance().onMirrorSend(sessionId, uri, Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(extra), null);
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }
}
