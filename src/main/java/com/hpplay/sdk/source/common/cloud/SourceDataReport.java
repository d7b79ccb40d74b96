/*
 * Forwards source-side reporting events to the SourceDataReportImpl singleton through a lazily
 * created singleton wrapper. Most event methods read Session's isDelayToGetIMEI flag once, at call
 * time. When the flag is true, the impl call is wrapped in a Runnable and posted to a main-looper
 * Handler 30000 ms later. Otherwise the impl is called at once on the caller's thread. The DLNA
 * push report and the two user-behaviour reports skip this check and always go straight through,
 * and the static helpers delegate without touching the wrapper or its Handler.
 */
package com.hpplay.sdk.source.common.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.common.store.Session;

import java.util.concurrent.TimeUnit;

public class SourceDataReport {
    private static final String TAG = "SourceDataReport";
    public static final String APP_ID = "2004";
    public static final double NO_NONE = 200;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILURE = 0;

    public static final int CONNECT_SN_LELINK = 1;
    public static final int CONNECT_SN_QRCODE = 3;
    public static final int CONNECT_SN_IM = 4;
    public static final int CONNECT_SN_DLNA = 5;


    private static SourceDataReportImpl mSourceDataReportImpl;
    /**
     * Bound to the main looper, so every deferred report runs on the main thread, whichever thread
     * called the public method.
     */
    private Handler mDelayHandler;
    /**
     * 30 seconds converted to 30000 ms, the single delay used by every deferred report below.
     */
    private final static long DELAY_TIME = TimeUnit.SECONDS.toMillis(30);//延迟时间
	public static final int SN_INTERACTION_SHOW = 100;//互动广告显示
    public static final int SN_INTERACTION_CLOSED = 102;//互动广告关闭

    private SourceDataReport() {
        // Runs once, when SingletonHolder is first loaded by getInstance; passing getMainLooper
        // means the calling thread needs no Looper of its own.
        mDelayHandler = new Handler(Looper.getMainLooper());
        mSourceDataReportImpl = SourceDataReportImpl.getInstance();
    }

    /**
     * Lazy holder idiom: the JVM initializes sInstance when this class is first accessed, and
     * class initialization guarantees one construction even under concurrent first calls.
     */
    private static class SingletonHolder {
        private static final SourceDataReport sInstance = new SourceDataReport();
    }

    public static synchronized SourceDataReport getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Delegates to the impl singleton on every call; the result is whatever the impl builds from
     * uri.
     */
    public String createUri(final String uri) {
        return SourceDataReportImpl.getInstance().createUri(uri);
    }

    /**
     * Static, so it can be called before getInstance; it neither creates the wrapper nor its
     * Handler.
     */
    public static void initDataReport(final Context context) {
        SourceDataReportImpl.initDataReport(context);
    }

    public static String createMirrorUri() {
        return SourceDataReportImpl.getInstance().createMirrorUri();
    }

    public String getSessionId() {
        return SourceDataReportImpl.getInstance().getSessionId();
    }

    /**
     * Pattern shared by most methods below: the flag is sampled here, not again when the Runnable
     * fires, so a report deferred while the flag was true is still sent after 30000 ms even if the
     * flag has since turned false. Parameters are final so the anonymous Runnable can capture
     * them.
     */
    public void login(final String version) {
        LeLog.i(TAG, "login isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().login(version);
                }
            }, DELAY_TIME);

        } else {
            SourceDataReportImpl.getInstance().login(version);
        }

    }

    /**
     * Deferred and direct calls can interleave: a logout made after the flag turns false runs
     * immediately and may reach the impl before a login that was deferred earlier, since only
     * deferred calls wait.
     */
    public void logout() {
        LeLog.i(TAG, "logout isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().logout();
                }
            }, DELAY_TIME);

        } else {
            SourceDataReportImpl.getInstance().logout();
        }

    }

    /**
     * Among deferred calls, order is kept: each postDelayed sets a deadline of current uptime plus
     * 30000 ms, so a later call gets a later or equal deadline and the Handler runs them in
     * posting order.
     */
    public void onConnect(final int cs, final long connectDuration, final int sn, final String
            desc) {
        LeLog.i(TAG, "onConnect isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onConnect(cs, connectDuration, sn, desc);
                }
            }, DELAY_TIME);

        } else {
            SourceDataReportImpl.getInstance().onConnect(cs, connectDuration, sn, desc);
        }

    }

    /**
     * Same deferral rule; sessionId, pt and protocol reach the impl unchanged in either path.
     */
    public void onPushStart(final String sessionId, final int pt, final int protocol) {
        LeLog.i(TAG, "onPushStart isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onPushStart(sessionId, pt, protocol);
                }
            }, DELAY_TIME);

        } else {
            SourceDataReportImpl.getInstance().onPushStart(sessionId, pt, protocol);
        }

    }

    /**
     * Same deferral rule; no return value, so callers cannot tell whether the report was sent now
     * or queued.
     */
    public void onMirrorStart(final String sessionId, final String playId, final int type) {
        LeLog.i(TAG, "onMirrorStart isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onMirrorStart(sessionId, playId, type);
                }
            }, DELAY_TIME);

        } else {
            SourceDataReportImpl.getInstance().onMirrorStart(sessionId, playId, type);
        }
    }

    /**
     * Six arguments are passed positionally to the impl in this order; several share the String
     * and int types, so keep the order aligned when editing either signature.
     */
    public void onMirrorSend(final String sessionId, final String playId, final
    int protocol, final int result, final String desc, final String from) {
        LeLog.i(TAG, "onMirrorSend isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onMirrorSend(sessionId, playId, protocol, result,desc,from);
                }
            }, DELAY_TIME);

        } else {
            SourceDataReportImpl.getInstance().onMirrorSend(sessionId, playId, protocol, result,desc,from);
        }

    }

    /**
     * Note playId comes last here, after desc, and is forwarded in that same position.
     */
    public void onPushSend(final String sessionId, final int protocol, final int result, final
    String desc, final String playId) {
        LeLog.i(TAG, "onPushSend isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onPushSend(sessionId, protocol, result, desc, playId);
                }
            }, DELAY_TIME);
        } else {
            SourceDataReportImpl.getInstance().onPushSend(sessionId, protocol, result, desc, playId);
        }
    }


    /**
     * No isDelayToGetIMEI check: always reported immediately on the caller's thread, and the
     * arguments go to onDlnaPushSend in the wrapper's order.
     */
    public void onPushDlnaSend(final String sessionId, final int protocol, final String rpid, final String desc, final int result) {
        SourceDataReportImpl.getInstance().onDlnaPushSend(sessionId, protocol, rpid, desc, result);
    }


    /**
     * loginTime and durationTime are doubles, forwarded as given with no conversion in either
     * path.
     */
    public void relation(final String ulst, final String dlst, final double loginTime, final double durationTime) {
        LeLog.i(TAG, "relation isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().relation(ulst, dlst, loginTime, durationTime);
                }
            }, DELAY_TIME);
        } else {
            SourceDataReportImpl.getInstance().relation(ulst, dlst, loginTime, durationTime);
        }


    }

    /**
     * Five String identifiers are forwarded in order; with identical types, a swapped argument
     * would not be caught by the compiler.
     */
    public void onSubAdEvent(final String callingPpi, final String addingPpi, final String
            sequence, final String localId,
                             final String proofId) {
        LeLog.i(TAG, "onSubAdEvent isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onSubAdEvent(callingPpi, addingPpi, sequence, localId, proofId);
                }
            }, DELAY_TIME);
        } else {
            SourceDataReportImpl.getInstance().onSubAdEvent(callingPpi, addingPpi, sequence, localId, proofId);
        }


    }

    /**
     * Same deferral rule, with only playId captured by the Runnable.
     */
    public void onPushStartForInteractiveAd(final String playId) {
        LeLog.i(TAG, "onPushStartForInteractiveAd isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onPushStartForInteractiveAd(playId);
                }
            }, DELAY_TIME);
        } else {
            SourceDataReportImpl.getInstance().onPushStartForInteractiveAd(playId);
        }


    }

    /**
     * callingPpi is an int here, while onSubAdEvent takes it as a String; each is passed to its
     * own impl method unchanged.
     */
    public void onInteractiveAdRequestSuccess(final int callingPpi, final int creativeId, final String addingPpi, final String proofId) {
        LeLog.i(TAG, "onInteractiveAdRequestSuccess isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onInteractiveAdRequestSuccess(callingPpi, creativeId, addingPpi, proofId);
                }
            }, DELAY_TIME);
        } else {
            SourceDataReportImpl.getInstance().onInteractiveAdRequestSuccess(callingPpi, creativeId, addingPpi, proofId);
        }


    }

    /**
     * Seven arguments, including duration and closedId, are forwarded in order; the delayed and
     * direct branches must stay identical when fields are added.
     */
    public void onInteractiveAdEvent(final int callingPpi, final int creativeId, final int
            sequence, final String localId, final int duration, final int closedId,
                                     final String proofId) {
        LeLog.i(TAG, "onInteractiveAdEvent isDelayToGetIMEI:" + Session.getInstance().isDelayToGetIMEI);
        if (Session.getInstance().isDelayToGetIMEI) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourceDataReportImpl.getInstance().onInteractiveAdEvent(callingPpi, creativeId, sequence, localId, duration, closedId, proofId);
                }
            }, DELAY_TIME);
        } else {
            SourceDataReportImpl.getInstance().onInteractiveAdEvent(callingPpi, creativeId, sequence, localId, duration, closedId, proofId);
        }
    }

    /**
     * Also bypasses the delay. Reports through userBehaviorSend with the fixed code "608" and the
     * constant "1" in the slot where onBrowseResultSend passes a playId.
     */
    public void onPushButtonClick(final String screenId, String buttonName) {
        SourceDataReportImpl.getInstance().userBehaviorSend(screenId, "608", buttonName, "1");
    }

    /**
     * Same route as onPushButtonClick but with code "609", and playId fills the last argument.
     */
    public void onBrowseResultSend(final String screenId, String playId, String buttonName) {
        SourceDataReportImpl.getInstance().userBehaviorSend(screenId, "609", buttonName, playId);
    }
}
