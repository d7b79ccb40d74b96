/*
 * Turns messages on a looper into UPnP control actions on a rendering device and reports each
 * outcome through one listener. Every command goes through newAction, which finds the service on
 * the current device and sets InstanceID, and then post, which sends it and logs failures.
 * notifyEvent turns results into listener codes. The device, session id and listener are plain
 * fields set from other threads, while pendingInfo is only used on the looper, so a play that
 * comes before message 1 waits there.
 */
package com.hpplay.sdk.source.player.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.cybergarage.upnp.Action;
import com.hpplay.cybergarage.upnp.ControlPoint;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.Service;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.util.HashMap;

/**
 * Runs DlnaPlayerControl's commands as UPnP actions on the device's AVTransport and
 * RenderingControl services, on the looper it is given, and posts each result to the
 * DlnaEventListener (codes in DlnaEventListener). Messages: 1 the device is set (reads the volume
 * range, then plays a push that came before the device), 2 play the LelinkPlayerInfo in obj,
 * 3 pause, 5 resume, 6 stop, 7 seek to arg1 milliseconds, 8 position, 10 set volume to obj,
 * 11 transport state.
 */
public class DlnaHandler extends Handler {
    private static final String TAG = "DlnaHandler";
    private static final String AV_TRANSPORT = "AVTransport";
    private static final String RENDERING_CONTROL = "RenderingControl";
    /**
     * Every action built by newAction carries this InstanceID, the only instance the code ever
     * addresses.
     */
    private static final String INSTANCE_ID = "0";
    /**
     * Used when the Volume state variable has no readable allowedValueRange maximum, so code 10
     * always reports some value.
     */
    private static final int DEFAULT_MAX_VOLUME = 100;
    private Context context;
    private Device device;
    private String sessionId;
    private DlnaEventListener dlnaEventListener;
    /**
     * Holds the GENA subscriptions and event listeners for the handler's whole life; only release
     * stops it.
     */
    private final ControlPoint controlPoint = new ControlPoint();
    /**
     * A push that arrived before the device was set; message 1 plays it.
     */
    private LelinkPlayerInfo pendingInfo;

    public DlnaHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDlnaEventListener(DlnaEventListener listener) {
        this.dlnaEventListener = listener;
    }

    public void addEventListener(EventListener listener) {
        controlPoint.addEventListener(listener);
    }

    public void removeEventListener(EventListener listener) {
        controlPoint.removeEventListener(listener);
    }

    /**
     * GENA subscription to the device's AVTransport events; they reach the EventListeners added.
     */
    public boolean subscribe(Device device) {
        // A null device and a device without AVTransport both fail the same way: a warning and
        // false, with no subscription attempt.
        Service service = device == null ? null : device.getService(AV_TRANSPORT);
        if (service == null) {
            LeLog.w(TAG, "subscribe: no AVTransport");
            return false;
        }
        boolean result = controlPoint.subscribe(service);
        LeLog.i(TAG, "subscribe " + service.getEventSubURL() + " " + result);
        return result;
    }

    /**
     * Ends the subscriptions off the caller's thread, since this handler's looper quits next.
     */
    public void release() {
        // Cleared first so that messages still queued on the looper report to no one and cannot
        // replay an old push.
        dlnaEventListener = null;
        pendingInfo = null;
        new Thread("DlnaHandlerRelease") {
            @Override
            public void run() {
                controlPoint.stop();
            }
        }.start();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Sent after setDevice. The volume range is read first, then a push held while the
            // device was null is played. pendingInfo is cleared before play, so a repeated message
            // 1 cannot play it twice.
            case 1:
                readVolume();
                if (pendingInfo != null && device != null) {
                    LelinkPlayerInfo info = pendingInfo;
                    pendingInfo = null;
                    play(info);
                }
                break;
            case 2:
                // Only the latest early push is kept: a second one before the device arrives
                // overwrites the first.
                if (device == null) {
                    pendingInfo = (LelinkPlayerInfo) msg.obj;
                } else {
                    play((LelinkPlayerInfo) msg.obj);
                }
                break;
            case 3:
                // Message and listener codes differ: message 3 answers as 2, 5 as 3, 6 as 4 and 7
                // as 5.
                notifyEvent(2, transportAction("Pause") != null);
                break;
            case 5:
                Action resume = newAction(AV_TRANSPORT, "Play");
                if (resume != null) {
                    // Resume sends the same Play action with Speed 1 that play uses after setting
                    // the URI.
                    resume.setArgumentValue("Speed", "1");
                }
                notifyEvent(3, post(resume));
                break;
            case 6:
                notifyEvent(4, transportAction("Stop") != null);
                break;
            case 7:
                notifyEvent(5, seek(msg.arg1));
                break;
            case 8:
                // If the query fails nothing is posted, so the listener gets no code 6 at all
                // rather than a zero position.
                Action position = transportAction("GetPositionInfo");
                if (position != null) {
                    HashMap<String, Long> values = new HashMap<>();
                    // RelTime is the position in the current track and TrackDuration its length;
                    // HapplayUtils converts both from UPnP time text to milliseconds.
                    values.put("position", HapplayUtils.formatToMillis(position.getArgumentValue("RelTime")));
                    values.put("duration", HapplayUtils.formatToMillis(position.getArgumentValue("TrackDuration")));
                    notifyEvent(6, values);
                }
                break;
            case 10:
                // The value goes to DesiredVolume unchanged, with no clamping, and code 8 echoes
                // it only after the device accepts it.
                int volume = (Integer) msg.obj;
                Action setVolume = newAction(RENDERING_CONTROL, "SetVolume");
                if (setVolume != null) {
                    setVolume.setArgumentValue("Channel", "Master");
                    setVolume.setArgumentValue("DesiredVolume", volume);
                }
                if (post(setVolume)) {
                    notifyEvent(8, volume);
                }
                break;
            case 11:
                Action state = transportAction("GetTransportInfo");
                // A failed query still posts code 11, with null, so every request for the state
                // gets an answer.
                notifyEvent(11, state == null ? null : state.getArgumentValue("CurrentTransportState"));
                break;
            default:
                break;
        }
    }

    /**
     * SetAVTransportURI, then Play, then a Seek to the start position if one is given. A photo
     * answers with 13, other media with 1.
     */
    private void play(LelinkPlayerInfo info) {
        boolean result = false;
        // Sent in the data report; it stays empty on success and explains the failure otherwise.
        String desc = "";
        String url = info == null ? null : info.getUrl();
        if (TextUtils.isEmpty(url)) {
            desc = "no url";
            LeLog.w(TAG, "play: the DLNA device takes only a media url");
        } else {
            Action setUri = newAction(AV_TRANSPORT, "SetAVTransportURI");
            if (setUri != null) {
                setUri.setArgumentValue("CurrentURI", url);
                setUri.setArgumentValue("CurrentURIMetaData", metaData(info.getType(), url));
            }
            Action play = newAction(AV_TRANSPORT, "Play");
            if (play != null) {
                play.setArgumentValue("Speed", "1");
            }
            // && short-circuits, so Play is only sent once SetAVTransportURI has succeeded. A null
            // setUri (no AVTransport) makes result false without posting either action.
            result = post(setUri) && post(play);
            // Both actions come from the same service, so play exists whenever setUri does; their
            // two error descriptions are joined for the report.
            desc = result ? "" : (setUri == null ? "no AVTransport" : setUri.getErrorDescription() + play.getErrorDescription());
            if (result && info.getStartPosition() > 0) {
                // getStartPosition is in seconds: a start of 30 becomes a 30000 ms seek. A failed
                // seek leaves the play result unchanged.
                seek(info.getStartPosition() * 1000);
            }
        }
        LeLog.i(TAG, "play " + url + " " + result + " " + desc);
        // Reported for every attempt, including an empty url, with desc carrying the failure
        // reason.
        SourceDataReport.getInstance().onPushDlnaSend(sessionId, Constant.LINK_TYPE_DLNA,
                device == null ? null : device.getUDN(), desc,
                result ? SourceDataReport.STATUS_SUCCESS : SourceDataReport.STATUS_FAILURE);
        // A photo reports 13 only on success; a failed photo push reports 1 with false, like other
        // media.
        if (result && info.getType() == Constant.MIME_TYPE_PICTURE) {
            notifyEvent(13, null);
        } else {
            notifyEvent(1, result);
        }
    }

    private boolean seek(int millis) {
        Action seek = newAction(AV_TRANSPORT, "Seek");
        if (seek != null) {
            seek.setArgumentValue("Unit", "REL_TIME");
            // REL_TIME targets a time within the current track; millisToFormat turns the
            // milliseconds into the time text that Seek takes.
            seek.setArgumentValue("Target", HapplayUtils.millisToFormat(millis));
        }
        return post(seek);
    }

    /**
     * Reads the current volume (8) and the maximum from the RenderingControl description (10).
     */
    private void readVolume() {
        Service service = device == null ? null : device.getService(RENDERING_CONTROL);
        if (service == null) {
            return;
        }
        int max = DEFAULT_MAX_VOLUME;
        try {
            Node var = service.getStateVariable("Volume");
            Node range = var == null ? null : var.getNode("allowedValueRange");
            // A missing node or a non-numeric maximum keeps DEFAULT_MAX_VOLUME. The exception is
            // logged, not rethrown, and the value is trimmed before parsing.
            if (range != null && !TextUtils.isEmpty(range.getNodeValue("maximum"))) {
                max = Integer.parseInt(range.getNodeValue("maximum").trim());
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        // The maximum goes out before the current volume, so a listener can scale 8 against 10: a
        // maximum of 30 and a current of 15 means half volume.
        notifyEvent(10, max);
        Action getVolume = newAction(RENDERING_CONTROL, "GetVolume");
        if (getVolume != null) {
            getVolume.setArgumentValue("Channel", "Master");
        }
        if (post(getVolume)) {
            try {
                // A non-numeric CurrentVolume is skipped, and the listener then gets no code 8.
                notifyEvent(8, Integer.parseInt(getVolume.getArgumentValue("CurrentVolume").trim()));
            } catch (NumberFormatException e) {
                LeLog.w(TAG, e);
            }
        }
    }

    /**
     * Posts an AVTransport action with only InstanceID; the action on success, else null.
     */
    private Action transportAction(String name) {
        Action action = newAction(AV_TRANSPORT, name);
        // The action itself is returned so callers can read output arguments, such as RelTime,
        // from the same object after posting.
        return post(action) ? action : null;
    }

    private Action newAction(String serviceType, String name) {
        // The service is looked up on every call, so a device swapped by setDevice takes effect at
        // the next command.
        Service service = device == null ? null : device.getService(serviceType);
        if (service == null) {
            LeLog.w(TAG, name + ": no " + serviceType + " service");
            return null;
        }
        Action action = service.getAction(name);
        // Set here once for every action; callers add action-specific arguments such as Speed or
        // Channel afterwards.
        action.setArgumentValue("InstanceID", INSTANCE_ID);
        return action;
    }

    private boolean post(Action action) {
        // A null action stands for a missing service and counts as failure, so callers can pass
        // newAction's result straight to post.
        if (action == null) {
            return false;
        }
        boolean result = action.postControlAction();
        if (!result) {
            LeLog.w(TAG, action.getName() + " failed: " + action.getErrorDescription());
        }
        return result;
    }

    private void notifyEvent(int what, Object obj) {
        // Read once into a local, so release nulling the field between the check and the call
        // cannot cause a null call.
        DlnaEventListener listener = dlnaEventListener;
        if (listener != null) {
            listener.onEvent(what, obj);
        }
    }

    private static String metaData(int type, String url) {
        String upnpClass;
        String mime;
        // Anything that is neither audio nor picture is described as a video item.
        switch (type) {
            case Constant.MIME_TYPE_AUDIO:
                upnpClass = "object.item.audioItem.musicTrack";
                mime = "audio/*";
                break;
            case Constant.MIME_TYPE_PICTURE:
                upnpClass = "object.item.imageItem.photo";
                mime = "image/*";
                break;
            default:
                upnpClass = "object.item.videoItem";
                mime = "video/*";
                break;
        }
        // The title is the last path segment: a url ending in /media/clip.mp4 gives clip.mp4, and
        // a url with no slash is used whole.
        String title = url.substring(url.lastIndexOf('/') + 1);
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + Node.escape(title) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + Node.escape(url) + "</res></item></DIDL-Lite>";
        return didl;
    }
}
