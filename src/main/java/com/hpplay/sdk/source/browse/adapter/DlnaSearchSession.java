/*
 * Finds DLNA renderers with the bundled UPnP ControlPoint. start binds the control point to the
 * local address and schedules repeated searches on a single worker thread. Each answer with an
 * unseen location becomes a task on that worker, which fetches and parses the description, stores
 * it in resolved and calls serviceAdded. stop only detaches the response listener; releaseAsync
 * stops the control point, shuts the worker down and forgets what was found. The stopped flag and
 * the controlPoint field, written under this lock, are shared by the looper and the worker.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.cybergarage.upnp.ControlPoint;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.UPnP;
import com.hpplay.cybergarage.upnp.device.SearchResponseListener;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;
import com.hpplay.sdk.source.common.global.Constant;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * DLNA discovery: sends SSDP M-SEARCH for MediaRenderers (again every SEARCH_INTERVAL seconds
 * while started), reads each answering device's description and reports it as a type 3
 * BrowserInfo with the extras "dlna_location", "ssdp_packet_data" and "manufacturer". Infos
 * handed in through dispatch are reported alive once their description can be read.
 */
public class DlnaSearchSession extends BrowseAdapter {
    private static final String TAG = "DlnaSearchSession";
    /**
     * The interval is counted from the end of one search to the start of the next.
     */
    private static final int SEARCH_INTERVAL = 5;
    /**
     * The MX value of each M-SEARCH: renderers spread their answers over up to this many seconds.
     */
    private static final int SEARCH_MX = 3;

    /**
     * Set once start succeeds and cleared by releaseAsync, always under this lock.
     */
    private ControlPoint controlPoint;
    /**
     * Reported renderers keyed by their description location.
     */
    private final Map<String, BrowserInfo> resolved = new ConcurrentHashMap<>();
    /**
     * Searches, description reads and reports run here, off the session's looper.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private final SearchResponseListener searchListener = new SearchResponseListener() {
        @Override
        public void deviceSearchResponseReceived(final SSDPPacket packet) {
            final String location = packet.getLocation();
            // Renderers answer every search round; this cheap check drops the repeats before any
            // task is queued.
            if (TextUtils.isEmpty(location) || resolved.containsKey(location)) {
                return;
            }
            report(worker, new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker, because two answers for one location can both
                    // be queued before the first description read ends.
                    if (resolved.containsKey(location)) {
                        return;
                    }
                    BrowserInfo info = readDevice(location, packet);
                    if (info != null) {
                        // Stored before the report, so later answers and dispatches for this
                        // location stop at the map check.
                        resolved.put(location, info);
                        LeLog.i(TAG, "found " + info);
                        listener.serviceAdded(info);
                    }
                }
            });
        }
    };

    public DlnaSearchSession(Context context, BrowseServiceListener listener, boolean noCloud) {
        super(context, listener, noCloud);
    }

    /**
     * The renderer at location as a type 3 BrowserInfo, or null when its description can't be
     * read or describes no device.
     */
    private BrowserInfo readDevice(String location, SSDPPacket packet) {
        try {
            URL url = new URL(location);
            // Fetches the description over HTTP on the worker, so a slow renderer delays every
            // task queued behind it.
            Node root = UPnP.getXMLParser().parse(url);
            Node deviceNode = root.getNode("device");
            if (deviceNode == null) {
                return null;
            }
            Device device = new Device(root, deviceNode);
            device.setSSDPPacket(packet);
            BrowserInfo info = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_DLNA);
            info.setName(device.getFriendlyName());
            info.setIp(url.getHost());
            // getPort is -1 when the location names no port; in that case the scheme's default is
            // used, for example 80 for http.
            info.setPort(url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
            Map<String, String> extras = new HashMap<>();
            extras.put("dlna_location", location);
            // dispatch passes no packet, so its check adds no ssdp_packet_data entry.
            if (packet != null) {
                extras.put("ssdp_packet_data", packet.getData());
            }
            extras.put("manufacturer", device.getManufacture());
            info.setExtras(extras);
            return info;
        } catch (Exception e) {
            LeLog.w(TAG, "readDevice " + location + " " + e);
            return null;
        }
    }

    /**
     * Runs on the session's looper. A second start reports again the renderers already found.
     */
    @Override
    public void start() {
        // Only stop and release set the flag and nothing clears it, so a stopped session never
        // searches again.
        if (stopped) {
            return;
        }
        // A running control point means this is a repeat start, so the known renderers are
        // replayed on the worker instead of starting a second control point.
        if (controlPoint != null) {
            reportAdded(worker, resolved.values());
            return;
        }
        LeLog.i(TAG, "start");
        final ControlPoint cp = new ControlPoint();
        cp.addSearchResponseListener(searchListener);
        // If binding fails, controlPoint stays null, so a later start tries again.
        if (!cp.start(localAddress())) {
            LeLog.w(TAG, "start failed");
            return;
        }
        // stop may have run while the control point was starting; in that case it is stopped here
        // rather than kept with nobody left to close it.
        synchronized (this) {
            if (stopped) {
                cp.stop();
                return;
            }
            controlPoint = cp;
        }
        try {
            // The first search runs at once and the next ones run every SEARCH_INTERVAL seconds.
            // After stop the task keeps firing but skips the search, until releaseAsync shuts the
            // worker.
            worker.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        cp.search(UPnP.MEDIA_RENDERER, SEARCH_MX);
                    }
                }
            }, 0, SEARCH_INTERVAL, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Scheduling is rejected when the worker has already been shut down.
            LeLog.w(TAG, e);
        }
    }

    @Override
    public void stop() {
        LeLog.i(TAG, "stop");
        // Set before the listener is detached, so reports that are already queued are dropped by
        // the check on the worker.
        stopped = true;
        ControlPoint cp;
        synchronized (this) {
            cp = controlPoint;
        }
        if (cp != null) {
            // The control point itself keeps running until releaseAsync stops it.
            cp.removeSearchResponseListener(searchListener);
        }
    }

    @Override
    public void release() {
        LeLog.i(TAG, "release");
        // Only marks the session stopped; the control point and the worker are closed in
        // releaseAsync.
        stopped = true;
    }

    /**
     * Runs on the session's looper: closes the search socket and the worker.
     */
    @Override
    public void releaseAsync() {
        stop();
        ControlPoint cp;
        synchronized (this) {
            // Taken and cleared under the lock. stop has already set stopped, so a start still in
            // progress closes its own control point instead of storing it.
            cp = controlPoint;
            controlPoint = null;
        }
        if (cp != null) {
            cp.stop();
        }
        // shutdownNow cancels the periodic search, discards queued tasks and interrupts a
        // description read that is running.
        worker.shutdownNow();
        // Cleared after the worker is stopped, so no task can put an entry back.
        resolved.clear();
    }

    @Override
    public void quit() {
        // releaseAsync already sets stopped and closes everything, so there is nothing left for
        // release to do.
        releaseAsync();
    }

    /**
     * A renderer known from elsewhere (the merged list, the cloud) is reported alive once its
     * description answers. One this session found itself needs no check.
     */
    @Override
    public void dispatch(final BrowserInfo info) {
        // Only DLNA infos that carry extras qualify, and a stopped session ignores all of them.
        if (info == null || info.getType() != BrowserInfo.TYPE_DLNA || stopped || info.getExtras() == null) {
            return;
        }
        final String location = info.getExtras().get("dlna_location");
        // An info without a location can't be checked, and one already in resolved was reported
        // when it was found.
        if (TextUtils.isEmpty(location) || resolved.containsKey(location)) {
            return;
        }
        report(worker, new Runnable() {
            @Override
            public void run() {
                // Reachable means the description could be fetched and parsed. The freshly read
                // info is thrown away, and the one handed in is marked online and reported.
                if (readDevice(location, null) != null) {
                    info.setOnLine(true);
                    listener.serviceAlive(info);
                } else {
                    LeLog.i(TAG, "dispatch not reachable " + info);
                }
            }
        });
    }
}
