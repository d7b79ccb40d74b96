/*
 * Finds Lelink receivers over multicast DNS with JmDNS. start creates a JmDNS instance on the
 * local address and listens for SERVICE_TYPE, and JmDNS calls back on its own threads. On those
 * threads an added service triggers a resolve, a resolved service with a full TXT record becomes a
 * BrowserInfo kept in resolved, and a removed service is dropped. Every listener call is queued on
 * a single daemon worker through report, so the listener gets events in order and never on a JmDNS
 * thread. stop detaches the service listener; releaseAsync closes JmDNS and the worker.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.impl.BrowserManager;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Lelink discovery: browses the receivers' DNS-SD service and reports each resolved one as a
 * type 1 BrowserInfo whose extras are its TXT record (airplay, raop, lelinkport, remote, channel,
 * vv, htv, atv, u). Infos handed in through dispatch are checked for being reachable and reported
 * alive.
 */
public class LelinkSearchSession extends BrowseAdapter {
    private static final String TAG = "LelinkSearchSession";
    /**
     * The DNS-SD service type a Lelink receiver advertises.
     */
    public static final String SERVICE_TYPE = "_lelink._tcp.local.";

    /**
     * Written under this lock. The null check in start reads it without the lock, which relies on
     * start always running on the session's looper.
     */
    private JmDNS jmDNS;
    /**
     * Reported receivers keyed by their DNS-SD instance name.
     */
    private final Map<String, BrowserInfo> resolved = new ConcurrentHashMap<>();
    /**
     * Reports and reachability checks run here, one at a time, off the session's looper.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            // A daemon thread, so the worker alone can't keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final ServiceListener dnsListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            LeLog.d(TAG, "serviceAdded " + event.getName());
            JmDNS dns = event.getDNS();
            if (dns != null && !stopped) {
                // An added event carries only the name. requestServiceInfo with a 200 ms timeout
                // asks JmDNS to resolve it, and the result arrives in serviceResolved.
                dns.requestServiceInfo(event.getType(), event.getName(), 200);
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            LeLog.d(TAG, "serviceRemoved " + event.getName());
            // Removed from the map first, so a later resolve of the same name counts as new and is
            // reported again.
            final BrowserInfo info = resolved.remove(event.getName());
            if (info != null) {
                // Marked offline before the report, so the listener sees the final state.
                info.setOnLine(false);
                report(worker, new Runnable() {
                    @Override
                    public void run() {
                        listener.serviceRemoved(info);
                    }
                });
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            final BrowserInfo info = toBrowserInfo(event.getInfo());
            if (info == null) {
                return;
            }
            BrowserInfo known = resolved.get(event.getName());
            // Resolving repeats as records arrive; only a new or changed receiver is reported.
            if (known != null && TextUtils.equals(known.getIp(), info.getIp())
                    && known.getPort() == info.getPort() && known.getExtras().equals(info.getExtras())) {
                return;
            }
            // Replaces any earlier entry, so a receiver whose address, port or TXT record changed
            // is reported again with its new data as an addition.
            resolved.put(event.getName(), info);
            LeLog.i(TAG, "serviceResolved " + info);
            report(worker, new Runnable() {
                @Override
                public void run() {
                    listener.serviceAdded(info);
                }
            });
        }
    };

    public LelinkSearchSession(Context context, BrowseServiceListener listener, boolean noCloud) {
        super(context, listener, noCloud);
    }

    /**
     * Null until the TXT record has arrived, since the link services read their ports from it.
     */
    private BrowserInfo toBrowserInfo(ServiceInfo serviceInfo) {
        // A service without a port can't be reached yet, so it waits for a later resolve.
        if (serviceInfo == null || serviceInfo.getPort() <= 0) {
            return null;
        }
        Map<String, String> extras = new HashMap<>();
        Enumeration<String> names = serviceInfo.getPropertyNames();
        while (names.hasMoreElements()) {
            String key = names.nextElement();
            String value = serviceInfo.getPropertyString(key);
            // Keys whose value reads as null are skipped, so extras holds only entries that have
            // values.
            if (value != null) {
                extras.put(key, value);
            }
        }
        if (extras.isEmpty()) {
            return null;
        }
        String ip = null;
        // IPv4 is preferred; otherwise the first host address of any kind is used, which may be
        // IPv6.
        if (serviceInfo.getInet4Addresses().length > 0) {
            ip = serviceInfo.getInet4Addresses()[0].getHostAddress();
        } else if (serviceInfo.getHostAddresses().length > 0) {
            ip = serviceInfo.getHostAddresses()[0];
        }
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        BrowserInfo info = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_LELINK);
        info.setName(serviceInfo.getName());
        info.setIp(ip);
        info.setPort(serviceInfo.getPort());
        // Taken from the TXT "u" entry; it is null when the receiver publishes none.
        info.setUid(extras.get("u"));
        info.setExtras(extras);
        return info;
    }

    /**
     * Runs on the session's looper. A second start (a browse restarted after the list was
     * cleared) reports again the receivers already resolved.
     */
    @Override
    public void start() {
        // Only stop and release set the flag and nothing clears it, so a stopped session stays
        // stopped.
        if (stopped) {
            return;
        }
        if (jmDNS != null) {
            reportAdded(worker, resolved.values());
            return;
        }
        LeLog.i(TAG, "start");
        JmDNS dns;
        try {
            // Opens the multicast socket on the local address under the host name "lelink-source".
            // An I/O error leaves jmDNS null, so a later start retries.
            dns = JmDNS.create(InetAddress.getByName(localAddress()), "lelink-source");
        } catch (IOException e) {
            LeLog.w(TAG, "start failed", e);
            return;
        }
        synchronized (this) {
            // stop may have run during create; in that case the new instance is closed here rather
            // than kept with no one to close it.
            if (stopped) {
                closeQuietly(dns);
                return;
            }
            jmDNS = dns;
        }
        // Added only after the field is set, so once events begin stop can find the instance to
        // detach from.
        dns.addServiceListener(SERVICE_TYPE, dnsListener);
    }

    @Override
    public void stop() {
        LeLog.i(TAG, "stop");
        // Set first, so reports queued by earlier events are dropped by the check on the worker.
        stopped = true;
        JmDNS dns;
        synchronized (this) {
            dns = jmDNS;
        }
        if (dns != null) {
            // JmDNS stays open until releaseAsync; only the callbacks stop here.
            dns.removeServiceListener(SERVICE_TYPE, dnsListener);
        }
    }

    @Override
    public void release() {
        LeLog.i(TAG, "release");
        // Only marks the session stopped; closing happens in releaseAsync on the looper.
        stopped = true;
    }

    /**
     * Runs on the session's looper: closing JmDNS sends its goodbyes and takes a moment.
     */
    @Override
    public void releaseAsync() {
        stop();
        JmDNS dns;
        // Taken and cleared under the lock. stop has already set stopped, so a start still in
        // progress closes its own instance.
        synchronized (this) {
            dns = jmDNS;
            jmDNS = null;
        }
        closeQuietly(dns);
        // shutdownNow discards queued reports and interrupts a reachability check that is running.
        worker.shutdownNow();
        // Cleared only after JmDNS is closed and the worker has stopped.
        resolved.clear();
    }

    @Override
    public void quit() {
        // releaseAsync already sets stopped and frees everything, so release is not needed.
        releaseAsync();
    }

    private void closeQuietly(JmDNS dns) {
        if (dns == null) {
            return;
        }
        try {
            dns.close();
        } catch (IOException e) {
            LeLog.w(TAG, e);
        }
    }

    /**
     * A receiver known from elsewhere (the QR code, the merged list) is reported alive once its
     * Lelink port answers. One this session resolved itself needs no check.
     */
    @Override
    public void dispatch(final BrowserInfo info) {
        if (info == null || info.getType() != BrowserInfo.TYPE_LELINK || stopped) {
            return;
        }
        // Each known receiver is wrapped in a LelinkServiceInfo for BrowserManager.isSameService;
        // a match means this session already reported it as added.
        for (BrowserInfo known : resolved.values()) {
            if (BrowserManager.isSameService(new LelinkServiceInfo(known), new LelinkServiceInfo(info))) {
                return;
            }
        }
        // The check opens a TCP connection, so it runs on the worker rather than on the session's
        // looper.
        report(worker, new Runnable() {
            @Override
            public void run() {
                if (isReachable(info)) {
                    info.setOnLine(true);
                    listener.serviceAlive(info);
                } else {
                    LeLog.i(TAG, "dispatch not reachable " + info);
                }
            }
        });
    }

    private boolean isReachable(BrowserInfo info) {
        int port = 0;
        // Ports are tried in the order remote, airplay, lelinkport, and the first one that parses
        // to a positive number wins. With extras {"airplay":"7000","lelinkport":"52244"} the
        // result is 7000, because remote is missing and parsing null throws. A missing extras map
        // also counts as 0.
        for (String key : new String[]{"remote", "airplay", "lelinkport"}) {
            try {
                port = Integer.parseInt(info.getExtras().get(key));
            } catch (Exception e) {
                port = 0;
            }
            if (port > 0) {
                break;
            }
        }
        if (port <= 0) {
            // If no TXT entry gives a usable port, the service port is used instead.
            port = info.getPort();
        }
        if (TextUtils.isEmpty(info.getIp()) || port <= 0) {
            return false;
        }
        // This call is synchronous on the worker, so a slow answer delays every report queued
        // behind it.
        return new KeepAliveUtitls().tcpCheckTvState(info.getName(), info.getIp(), port);
    }
}
