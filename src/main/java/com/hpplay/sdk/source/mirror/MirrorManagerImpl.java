/*
 * Collects mirroring settings from the caller: resolution, bitrate, audio, screen code, session id
 * and report uri. startMirror hands them to a headless MirrorPermissionFragment attached to the
 * given activity, and the fragment performs the actual start. Values are copied into the fragment
 * only at startMirror, so setters called afterwards take effect on the next startMirror.
 * stopMirror forwards to the fragment attached most recently.
 */
package com.hpplay.sdk.source.mirror;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;

import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;

public class MirrorManagerImpl implements ILelinkMirrorManager {
    private static final String tag = "MirrorManagerImpl";
    /**
     * Intent extra names that ScreenCastService reads when it stores settings, so both sides
     * depend on these exact strings.
     */
    protected static final String widthResolutionKey = "width_resolution_key";
    protected static final String heightResolutionKey = "height_resolution_key";
    protected static final String bitrateKey = "bitrate_key";
    protected static final String audioOnOffKey = "audio_onoff_key";
    protected static final String screenCodeKey = "screenCode";
    protected static final String uriKey = "uri";
    private Context context;

    /**
     * Defaults used when no level setter runs. 4194304 is 4 × 1048576, the same value as bitrate
     * level 5.
     */
    private int bitrate = 4194304;
    private int width = 720;
    private int height = 1280;
    private boolean audioEnabled = false;
    private String screenCode;
    private BrowserInfo browserInfo;
    private ILelinkPlayerListener playerListener;
    private MirrorPermissionFragment permissionFragment;
    private String sessionId;
    private String uri;

    public MirrorManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Reuses the fragment already registered under the tag and refreshes its parameters; otherwise
     * it creates one and adds it without a view. commitAllowingStateLoss avoids the exception a
     * plain commit throws after the activity has saved its state. executePendingTransactions makes
     * sure the fragment is attached before the caller uses it. The listener is set on both paths.
     */
    private MirrorPermissionFragment attachPermissionFragment(Activity activity) {
        MirrorPermissionFragment fragment = findPermissionFragment(activity);
        boolean isNewInstance = fragment == null;
        if (isNewInstance) {
            fragment = MirrorPermissionFragment.newInstance(width, height, bitrate, audioEnabled, sessionId, uri, screenCode);
            fragment.setContext(activity.getApplicationContext());
            FragmentManager fragmentManager = activity.getFragmentManager();
            // This tag must match findPermissionFragment, or every start would add another
            // fragment.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().add(fragment, "MirrorPermissionFragment");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fragmentTransaction.commitNow();
            } else {
                fragmentTransaction.commitAllowingStateLoss();
            }
            fragmentManager.executePendingTransactions();
        } else {
            fragment.setContext(activity.getApplicationContext());
            fragment.updateParams(width, height, bitrate, audioEnabled, sessionId, uri, screenCode);
        }
        fragment.setPlayerListener(playerListener);
        return fragment;
    }

    private MirrorPermissionFragment findPermissionFragment(Activity activity) {
        return (MirrorPermissionFragment) activity.getFragmentManager().findFragmentByTag("MirrorPermissionFragment");
    }

    @Override
    public void setAudioEnable(boolean enable) {
        this.audioEnabled = enable;
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    @Override
    public void setScreenCode(String code) {
        this.screenCode = code;
    }

    @Override
    public void setBitrateLevel(int level) {
        // Level 4 gives 7340032 (7 × 1048576), level 5 gives 4194304 (4 × 1048576) and level 6
        // gives 1048576. Any other level keeps the current bitrate.
        if (4 == level) {
            bitrate = 7340032;
        } else if (5 == level) {
            bitrate = 4194304;
        } else if (6 == level) {
            bitrate = 1048576;
        }
    }

    @Override
    public void setResolutionLevel(int level) {
        // The screen size is read before the level check, so an unknown level leaves width and
        // height at the screen size, not at their previous values.
        width = ScreenUtil.getScreenWidth(context);
        height = ScreenUtil.getScreenHeight(context);
        if (1 == level) {
            // Levels 1 and 3 both keep the screen size and differ only in the fallback used when
            // the size reads as 0: 1080×1920 for level 1, 720×1080 for level 3.
            if (width == 0 || height == 0) {
                width = 1080;
                height = 1920;
            }
        } else if (2 == level) {
            if (width == 0 || height == 0) {
                width = 720;
                height = 1280;
            } else {
                // The division truncates: a 1080×2340 screen gives 720×1560, and 1440×2560 gives
                // 960×1706.
                width = (int) (width / 1.5f);
                height = (int) (height / 1.5f);
            }
        } else if (3 == level) {
            if (width == 0 || height == 0) {
                width = 720;
                height = 1080;
            }
        }
    }

    @Override
    public void startMirror(Activity activity, BrowserInfo info) {
        this.browserInfo = info;
        if (this.browserInfo == null) {
            SourceDataReport.getInstance().onMirrorSend(sessionId, uri, Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED), null);
            if (playerListener != null) {
                playerListener.onError(ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED);
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity != null && (!activity.isFinishing())) {
                permissionFragment = attachPermissionFragment(activity);
                permissionFragment.startMirror(browserInfo);
            } else {
                LeLog.i(tag, "startMirror must not null or finishing");
            }
        }
    }

    @Override
    public void stopMirror() {
        // The field is never cleared, so repeated calls all go to the same fragment.
        if (permissionFragment != null) {
            permissionFragment.stopMirror();
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public void release() {

    }
}
