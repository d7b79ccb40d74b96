/*
 * Controls playback on a DLNA renderer by posting numbered command messages to a DlnaHandler on
 * its own HandlerThread, and reacts to numbered events that the handler passes back through
 * DlnaEventListenerWrapper. init builds the UPnP Device from the advertised description,
 * optionally subscribes to its events, and posts the play message. Progress is tracked by two
 * self-rearming delayed messages, 8 for position polling and 11 for transport-state queries, which
 * the event handling and stop paths schedule and cancel. The playing flag, position, duration and
 * volume fields are shared between public methods and event callbacks, and release tears it all
 * down.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.UPnP;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.player.dlna.DlnaEventListener;
import com.hpplay.sdk.source.player.dlna.DlnaHandler;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

public class DlnaPlayerControl extends BasePlayer {
    private static final String TAG = "DlnaPlayerControl";
    public static final String STATE_PLAYING = "PLAYING";
    public static final String STATE_STOPPED = "STOPPED";
    public static final String STATE_LOADING = "loading";
    public static final String STATE_REL_TIME = "REL_TIME";
    public static final String STATE_PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
    public static final String MANUFACTURER_LEBO = "LEBO";
    /**
     * Delay in milliseconds for both the position-poll message (8) and the state-query message
     * (11), so each loop repeats about once per second.
     */
    private static final int DELAY_MILLIS = 1000;
    /**
     * Created once in init; every command method returns early while it is null, which is the case
     * before init and after release.
     */
    private HandlerThread handlerThread;
    private DlnaHandler playerHandler;
    /**
     * True between a confirmed play or resume and a pause or stop; it gates onStart so that
     * callback fires once per start, and startPositionPolling does nothing while it is false.
     */
    private boolean playing;
    /**
     * Set only when the device reports the LEBO manufacturer and the subscription call returns
     * true; after a successful play it picks position polling over state-query polling.
     */
    private boolean subscribed;
    private ILelinkPlayerListener playerListener;
    /**
     * Last reported position and duration in seconds, since event 6 divides the millisecond values
     * by 1000; handleStopped compares them to tell completion from a manual stop.
     */
    private long position;
    private long duration;
    /**
     * Filled in by events 10 and 8 from the handler; addVolume and subVolume step the local copy
     * and send it, so they depend on those events having arrived.
     */
    public int maxVolume = 0;
    public int volume = 0;
    private DlnaEventListenerWrapper listenerWrapper;

    /**
     * Wraps the description document's root and its "device" child into a Device; returns null
     * when either the document or the child is missing.
     */
    private Device createDevice(Node rootNode) {
        if (rootNode == null) {
            return null;
        }
        Node deviceNode = rootNode.getNode("device");
        if (deviceNode == null) {
            return null;
        }
        return new Device(rootNode, deviceNode);
    }

    @Override
    public void init(Context context, BrowserInfo browserInfo, LelinkServiceInfo serviceInfo) {
        super.init(context, browserInfo, serviceInfo);
        // The null check makes a second init a no-op while the thread is alive, so the handler,
        // wrapper and device are set up only once per instance.
        if (handlerThread == null) {
            LeLog.i(TAG, "start create dlna player");
            handlerThread = new HandlerThread("CybergarageThread");
            handlerThread.start();
            playerHandler = new DlnaHandler(context, handlerThread.getLooper());
            playerHandler.setSessionId(sessionId);

            // 为DlnaHandler设置handler之间的通信
            listenerWrapper = new DlnaEventListenerWrapper(this);
            playerHandler.setDlnaEventListener(listenerWrapper);

            try {
                // The description URL and raw SSDP packet come from the browse extras; a bad URL
                // or a document without a device node ends in an exception caught below, and then
                // no play message is sent.
                URL url = new URL(browserInfo.getExtras().get("dlna_location"));
                Device device = createDevice(UPnP.getXMLParser().parse(url));
                String data = browserInfo.getExtras().get("ssdp_packet_data");
                if (!TextUtils.isEmpty(data)) {
                    SSDPPacket ssdpPacket = new SSDPPacket(data.getBytes(), data.getBytes().length);
                    device.setSSDPPacket(ssdpPacket);
                }
                setDevice(device);
                // Only devices reporting the LEBO manufacturer get the UPnP event subscription;
                // all others are tracked solely by polling the transport state.
                if (!TextUtils.isEmpty(device.getManufacture()) && TextUtils.equals(device.getManufacture(), MANUFACTURER_LEBO)) {
                    playerHandler.addEventListener(dlnaEventListener);
                    subscribed = playerHandler.subscribe(device);
                    LeLog.i(TAG, "isSubscribe  ");
                }
                // Posted only after setDevice, so the device is already in place when the handler
                // thread gets the message.
                sendPlayMessage();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }
    }

    /**
     * 将获取的Device设置给playerHandler
     *
     * @param device 设备信息
     */
    public void setDevice(Device device) {
        LeLog.i(TAG, "start createset device");
        if (playerHandler != null) {
            playerHandler.setDevice(device);
        }
    }

    private void sendPlayMessage() {
        playerHandler.sendEmptyMessage(1);
    }

    @Override
    public void addVolume() {
        if (handlerThread == null) {
            LeLog.i(TAG, "setVoice HandlerThread is null");
            return;
        }
        // maxVolume stays 0 until event 10 reports it, so until then addVolume sends nothing.
        // Volume rises in steps of 10 and is clamped at maxVolume.
        if (volume >= maxVolume) {
            volume = maxVolume;
            return;
        }
        // Example: with maxVolume 100 and volume 95 the sum 105 is clamped to 100 and command 10
        // carries 100; the next call then returns early without sending.
        volume = volume + 10;
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        LeLog.i(TAG, "add vlume " + maxVolume + " " + volume);
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = volume;
        playerHandler.sendMessage(msg);

    }

    /**
     * Sends the requested level as command 10 without updating the volume field, so the next
     * addVolume or subVolume steps from the last value event 8 reported, not from this one.
     */
    @Override
    public void setVolume(int volume) {
        if (handlerThread == null) {
            LeLog.i(TAG, "setVoice HandlerThread is null");
            return;
        }
        LeLog.i(TAG, "max vlume " + maxVolume + " " + this.volume);
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = volume;
        playerHandler.sendMessage(msg);
    }

    @Override
    public void subVolume() {
        if (handlerThread == null) {
            LeLog.i(TAG, "setVoice HandlerThread is null");
            return;
        }
        // Mirror of addVolume with a floor of 0: from 5 the step gives -5, which is clamped to 0
        // and sent; at 0 the call returns without sending.
        if (volume <= 0) {
            volume = 0;
            return;
        }
        volume = volume - 10;
        if (volume < 0) {
            volume = 0;
        }
        LeLog.i(TAG, "sub vlume " + maxVolume + " " + volume);
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = volume;
        playerHandler.sendMessage(msg);
    }


    /**
     * 供Handler调用，架起Handler之间的通信
     */
    private static class DlnaEventListenerWrapper implements DlnaEventListener {
        /**
         * Holds the control only weakly so pending handler events do not keep a released player
         * alive; onEvent drops events once release has cleared this reference or the control has
         * been collected.
         */
        private WeakReference<DlnaPlayerControl> controlRef;
        private DlnaEventListener eventListener;

        public void setDLNAEventListener(DlnaEventListener listener) {
            this.eventListener = listener;
        }

        public DlnaEventListenerWrapper(DlnaPlayerControl control) {
            this.controlRef = new WeakReference<>(control);
        }

        /**
         * obj is a Boolean success flag for events 1 to 4, a HashMap for 6, an Integer for 8 and
         * 10, and a value read through toString for 11.
         */
        @Override
        public void onEvent(int what, Object obj) {
            if (controlRef == null) {
                LeLog.i(TAG, "DLNAEventListenerWrapper onEvent mReference is null");
                return;
            }
            DlnaPlayerControl control = controlRef.get();

            if (control == null) {
                LeLog.i(TAG, "DLNAEventListenerWrapper onEvent DlnaPlayerControl is null");
                return;
            }
            switch (what) {
                case 1:
                    LeLog.e(TAG, "play call back");
                    // On success onStart fires only if the player was not already playing, then
                    // tracking continues by position polling when subscribed, otherwise by state
                    // queries; failure is reported with state 0, which also sends a failure
                    // report.
                    if ((boolean) obj) {
                        control.reportPlaySuccess();
                        if (!control.playing) {
                            control.setState(3);
                            if (control.playerListener != null && !control.playing) {
                                control.playerListener.onStart();
                            }
                        }
                        control.playing = true;
                        if (control.subscribed)
                            control.startPositionPolling();
                        else {
                            control.scheduleStateQuery(2);
                        }
                    } else {
                        control.reportError(0, ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                    }
                    break;
                case 2:
                    boolean result = (boolean) obj;
                    LeLog.e(TAG, " play call back pause" + obj);
                    // A confirmed pause replaces any pending state query with a fresh one, so the
                    // device state is checked again a second later.
                    if (result) {
                        if (control.playerListener != null && control.playing) {
                            control.playerListener.onPause();
                        }
                        control.cancelStateQuery();
                        control.scheduleStateQuery(5);
                        // Cleared only after the onPause check, which needs the old value so
                        // onPause fires just when playback had been running.
                        control.playing = false;
                    } else {
                        control.reportError(2, ILelinkPlayerListener.PUSH_ERROR_PAUSE, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                    }
                    break;
                case 3:
                    LeLog.e(TAG, " play call back resume");
                    if ((boolean) obj) {
                        control.playing = true;
                        if (control.playerListener != null) {
                            control.playerListener.onStart();
                        }
                    } else {
                        control.playing = false;
                        control.reportError(2, ILelinkPlayerListener.PUSH_ERROR_RESUME, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                    }
                    break;
                case 4:
                    LeLog.e(TAG, " play call back stop");
                    if ((boolean) obj) {
                        control.handleStopped();
                    } else {
                        control.reportError(2, ILelinkPlayerListener.PUSH_ERROR_STOP, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                    }
                    break;
                // Ends position polling once the player is no longer playing.
                case 5:
                    if (!control.playing) {
                        control.cancelPositionPolling();
                    }
                    break;
                case 6:
                    HashMap hashMap = (HashMap) obj;
                    try {
                        // Values arrive in milliseconds: position 125000 and duration 300000
                        // become 125 and 300 seconds; a missing or non-Long entry throws and is
                        // only logged.
                        long position = (long) hashMap.get("position") / 1000;
                        long duration = (long) hashMap.get("duration") / 1000;
                        // Re-arms the next poll before the zero check, so a 0/0 report keeps
                        // polling alive but is neither stored nor forwarded.
                        if (control.subscribed) control.startPositionPolling();
                        if (duration == 0 && position == 0) {
                            return;
                        }
                        control.position = position;
                        control.duration = duration;
                        LeLog.d(TAG, "duration is :" + control.duration + " position is " + control.position);
                        if (control.playerListener != null) {
                            control.playerListener.onPositionUpdate(control.duration, control.position);
                        }
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }

                    break;
                case 8:
                    control.volume = (int) obj;
                    break;
                case 10:
                    control.maxVolume = (int) obj;
                    break;
                case 11:
                    if (obj == null) {
                        return;
                    }
                    String state = obj.toString();
                    LeLog.d(TAG, "state------>" + state);
                    // An empty state just retries after the delay.
                    if (TextUtils.isEmpty(state)) {
                        control.scheduleStateQuery(1);
                        return;
                    }
                    // Every branch except STOPPED falls through to scheduleStateQuery below, so
                    // the query keeps repeating about once a second until playback stops or the
                    // player is released; an unrecognised state also just reschedules.
                    if (state.equals(STATE_PLAYING)) {
                        LeLog.d(TAG, "state------> PLAYING ");
                        if (control.playerListener != null && !control.playing) {
                            control.playerListener.onStart();
                        }
                        control.playing = true;
                        control.startPositionPolling();
                    } else if (state.equals(STATE_REL_TIME)) {
                        control.startPositionPolling();
                    } else if (state.equals(STATE_STOPPED)) {
                        LeLog.d(TAG, "state------> STOPPED ");
                        control.handleStopped();
                        return;
                    } else if (state.equals(STATE_PAUSED_PLAYBACK)) {
                        LeLog.d(TAG, "state------> PAUSED ");
                        if (control.playerListener != null && control.playing) {
                            control.playerListener.onPause();
                        }
                        control.playing = false;
                        control.cancelPositionPolling();
                    }
                    control.scheduleStateQuery(1);
                    break;
                case 13:
                    LeLog.e(TAG, "image play call back");
                    // Sets state 3 and fires onStart without reading any success flag from obj.
                    control.setState(3);
                    if (control.playerListener != null) {
                        control.playerListener.onStart();
                    }
            }
        }
    }

    @Override
    public void pause() {
        if (handlerThread == null) {
            LeLog.i(TAG, "HandlerThread is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = 3;
        playerHandler.sendMessage(msg);
    }

    /**
     * Polling and queued messages are cleared before the handler is released and its thread quit,
     * and clearing the wrapper's reference turns any event still arriving from the handler into a
     * no-op; after this every command method returns early until init runs again.
     */
    @Override
    public void release() {
        super.release();
        playing = false;
        cancelPositionPolling();
        cancelStateQuery();
        if (playerHandler != null) {
            playerHandler.removeCallbacksAndMessages(null);
            playerHandler.release();
            playerHandler.removeEventListener(dlnaEventListener);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        playerHandler = null;
        if(listenerWrapper != null) {
            listenerWrapper.controlRef = null;
            listenerWrapper = null;
        }
    }

    @Override
    public void resume() {
        if (handlerThread == null) {
            LeLog.i(TAG, "HandlerThread is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = 5;
        playerHandler.sendMessage(msg);
    }

    @Override
    public void seekTo(int seconds) {
        if (handlerThread == null) {
            LeLog.i(TAG, "HandlerThread is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = 7;
        // Seconds become milliseconds for command 7, so 90 becomes 90000; inputs above 2147483 do
        // not fit in the int product.
        msg.arg1 = seconds * 1000;
        playerHandler.sendMessage(msg);
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * Resets position and duration so handleStopped does not judge completion from the previous
     * media, and clears playing so the first successful play event fires onStart again; command 2
     * carries playerInfo.
     */
    @Override
    public void start() {
        if (handlerThread == null) {
            LeLog.i(TAG, "HandlerThread is null");
            return;
        }
        duration = 0;
        position = 0;
        playing = false;
        cancelPositionPolling();
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = playerInfo;
        playerHandler.sendMessage(msg);
    }

    /**
     * Removing the pending message 8 ends the position-poll loop until startPositionPolling posts
     * it again.
     */
    public void cancelPositionPolling() {
        if (playerHandler != null) playerHandler.removeMessages(8);
    }

    /**
     * 延迟发送状态查询消息
     */
    private void scheduleStateQuery(int status) {
        // status only appears in this log line and tells the call sites apart; removing before
        // posting keeps at most one query pending, so repeated calls push it back to a full second
        // from now.
        LeLog.d(TAG, "--->" + status);
        if (playerHandler != null) {
            playerHandler.removeMessages(11);
            playerHandler.sendEmptyMessageDelayed(11, DELAY_MILLIS);
        }
    }

    /**
     * 配合scheduleStateQuery实现
     */
    private void cancelStateQuery() {
        if (playerHandler != null) {
            playerHandler.removeMessages(11);
        }
    }

    @Override
    public void stop() {
        // Cleared before the null check so the flag is false even when the thread is already gone.
        playing = false;
        if (handlerThread == null) {
            LeLog.i(TAG, "HandlerThread is null");
            return;
        }
        cancelPositionPolling();
        cancelStateQuery();
        Message msg = Message.obtain();
        msg.what = 6;
        playerHandler.sendMessage(msg);
    }

    /**
     * Shared by the stop event, the STOPPED state and the UPnP notification; it ends both loops,
     * then counts the stop as completion when the position is within 5 seconds of a positive
     * duration: duration 300 with position 296 gives 4, so onCompletion, while position 200, or
     * any duration of 0, gives onStop.
     */
    private void handleStopped() {
        playing = false;
        cancelPositionPolling();
        cancelStateQuery();
        if (playerListener != null) {
            if (duration - position <= 5 && duration > 0) playerListener.onCompletion();
            else {
                playerListener.onStop();
            }
        }
    }

    /**
     * Posts message 8 only while playing, replacing any pending one so two poll loops never
     * overlap; event 6 re-arms it on each report when subscribed.
     */
    private void startPositionPolling() {
        LeLog.e(TAG, "start ");
        if (playerHandler != null && playing) {
            playerHandler.removeMessages(8);
            playerHandler.sendEmptyMessageDelayed(8, DELAY_MILLIS);
        }
    }

    /**
     * Only state 0 sends a failure report to SourceDataReport, tagged with the DLNA link type and
     * the error extra; every call notifies the listener's onError.
     */
    private void reportError(int state, int what, int extra) {
        if (state == 0) {
            SourceDataReport.getInstance().onPushSend(reportSessionId, Constant.LINK_TYPE_DLNA,
                    SourceDataReport.STATUS_FAILURE, String.valueOf(extra), null);
        }
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }

    /**
     * Registered in init only for LEBO devices; it matches by substring, checking PLAYING first,
     * and unlike event 11 it fires onStart or onPause on every matching notification without
     * checking the current playing flag.
     */
    private EventListener dlnaEventListener = new EventListener() {
        @Override
        public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
            LeLog.d(TAG, " uuid:" + uuid + " seq:" + seq + " varName:" + varName + " value:" + value);
            if (!TextUtils.isEmpty(value)) {
                if (value.contains(STATE_PLAYING)) {
                    playing = true;
                    startPositionPolling();
                    if (playerListener != null) playerListener.onStart();
                } else if (value.contains(STATE_PAUSED_PLAYBACK)) {
                    playing = false;
                    if (playerListener != null) playerListener.onPause();
                } else if (value.contains(STATE_STOPPED)) {
                    handleStopped();
                }
            }
        }
    };

}
