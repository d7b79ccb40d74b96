/*
 * Tracks the devices found by the Lelink, DLNA and IM search sessions, merges the sightings into
 * one list per device, and reports the online ones to a browse listener. activate() must run
 * before startBrowse(); otherwise startBrowse only clears the results and reports code -1. Adapter
 * events come in through ServiceEventHandler, which updates allServices, rebuilds and sorts
 * onlineServices, and calls onBrowse(1, ...). Cloud sync results come in through SyncListener,
 * which copies local details onto cloud entries, re-syncs them and sends each entry's browser
 * infos to the session of the matching type. The Wi-Fi and mobile callbacks release the sessions
 * and restart browsing from the remembered browseType.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.adapter.BrowseAdapter;
import com.hpplay.sdk.source.browse.adapter.DlnaSearchSession;
import com.hpplay.sdk.source.browse.adapter.ImSearchSession;
import com.hpplay.sdk.source.browse.adapter.LelinkSearchSession;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IQRCodeListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.sync.SyncService.SyncCallback;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Session;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrowserManager {
    private static final String TAG = "BrowserManager";
    private Context context;
    /**
     * Set from the constructor's mock flag; when true, cloud sync is never started or stopped and
     * added services are not sent back to the sessions.
     */
    private boolean noCloud;
    private SparseArray<BrowserSession> sessions;
    /**
     * Holds the online subset of allServices, sorted. The same list object is passed to onBrowse,
     * so the listener holds a live view that later rebuilds change.
     */
    private List<LelinkServiceInfo> onlineServices;
    /**
     * Holds one merged entry per device across all browser types, including entries that are
     * offline.
     */
    private List<LelinkServiceInfo> allServices;
    private ServiceEventHandler serviceListener;
    private IBrowseListener browseListener;
    private BrowseCore browseCore;
    private SyncListener syncListener;
    private boolean started;
    /**
     * -2500 means no browse is requested; stopBrowse resets it to that value, and the network
     * callbacks restart browsing only when it differs.
     */
    private int browseType = -2500;//设备类型
    /**
     * Bit flags used only inside ensureSessions to decide which sessions to create.
     */
    private final static int LELINK_TYPE = 0x0001;
    private final static int DLNA_TYPE = 0x0010;
    private final static int IM_TYPE = 0x0100;

    BrowserManager(Context context) {
        this(context, false);
    }

    BrowserManager(Context context, boolean mock) {
        this.context = context;
        this.noCloud = mock;
        sessions = new SparseArray<>();
        allServices = new CopyOnWriteArrayList<>();
        onlineServices = new CopyOnWriteArrayList<>();
        serviceListener = new ServiceEventHandler(this);
        syncListener = new SyncListener(this);
        browseCore = BrowseCore.getInstance();
        browseCore.setSyncCallback(syncListener);
    }

    /**
     * Starts a new HandlerThread for each session, so every session processes its messages on its
     * own looper. The thread is started before getLooper, so the looper is ready when it is handed
     * over.
     */
    private BrowserSession createSession(String name, BrowseAdapter adapter) {
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();
        return new BrowserSession(context, handlerThread.getLooper(), adapter);
    }

    /**
     * Maps the requested device type to a bitmask and creates only the sessions that are missing.
     * For example, 3 gives DLNA|IM, so a DLNA session and an IM session are added unless they
     * already exist. -2500 creates nothing, and any unlisted value creates all three sessions.
     */
    private void ensureSessions(int deviceType) {
        int type;
        switch (deviceType) {
            case -2500:
                type = 0;
                break;

            case 1:
                type = LELINK_TYPE | IM_TYPE;
                break;

            case 3:
                type = DLNA_TYPE | IM_TYPE;
                break;

            case 4:
                type = IM_TYPE;
                break;

            default:
                type = LELINK_TYPE | DLNA_TYPE | IM_TYPE;
                break;
        }

        // sessions are keyed by browser type: 1 Lelink, 3 DLNA, 4 IM
        if ((type & LELINK_TYPE) != 0 && sessions.get(BrowserInfo.TYPE_LELINK) == null) {
            sessions.put(BrowserInfo.TYPE_LELINK, createSession("LelinkBrowserSession", new LelinkSearchSession(context, serviceListener, noCloud)));
        }

        if ((type & DLNA_TYPE) != 0 && sessions.get(BrowserInfo.TYPE_DLNA) == null) {
            sessions.put(BrowserInfo.TYPE_DLNA, createSession("DLNABrowserSession", new DlnaSearchSession(context, serviceListener, noCloud)));
        }

        if ((type & IM_TYPE) != 0 && sessions.get(BrowserInfo.TYPE_IM) == null) {
            sessions.put(BrowserInfo.TYPE_IM, createSession("IMBrowserSession", new ImSearchSession(context, serviceListener, noCloud)));
        }
    }

    /**
     * Empties both lists and then reports code 1 with the now-empty list, so the listener sees the
     * devices disappear.
     */
    private void clearResults() {
        if (onlineServices != null) {
            onlineServices.clear();
        }

        if (allServices != null) {
            allServices.clear();
        }

        if (browseListener != null) {
            browseListener.onBrowse(1, onlineServices);
        }
    }

    /**
     * Routes one browser info to the session of its type. It is dropped silently when that type
     * has no session.
     */
    private void dispatchBrowserInfo(BrowserInfo info) {
        LeLog.i(TAG, "aliveDispatchBrowserInfoToSession info:" + info);
        if (info == null) return;
        if (sessions == null) return;
        BrowserSession browserSession = sessions.get(info.getType());
        if (browserSession == null) return;
        browserSession.dispatchServiceInfo(info);
    }

    /**
     * Sends every browser info of every given entry to its session, skipping entries that have no
     * browser infos.
     */
    private void dispatchServiceInfos(List<LelinkServiceInfo> infos) {
        LeLog.i(TAG, "aliveDispatchLelinkServiceInfoToSession");
        if (infos == null) return;
        for (LelinkServiceInfo serviceInfo : infos) {
            Map<Integer, BrowserInfo> browserInfos = serviceInfo.getBrowserInfos();
            if (browserInfos == null || browserInfos.size() <= 0) continue;
            for (Integer type : browserInfos.keySet()) {
                dispatchBrowserInfo(browserInfos.get(type));
            }
        }
    }

    /**
     * Treats two entries as the same device when both uids are non-null and equal. Otherwise it
     * falls back to comparing name and IP, so uids "a" and "b" with the same name and IP still
     * count as the same device.
     */
    public static boolean isSameService(LelinkServiceInfo first, LelinkServiceInfo second) {
        if (first.getUid() != null && second.getUid() != null && TextUtils.equals(first.getUid(), second.getUid())) {
            return true;
        } else {
            return TextUtils.equals(first.getName(), second.getName()) && TextUtils.equals(first.getIp(), second.getIp());
        }
    }

    /**
     * Holds the manager weakly, so that an adapter keeping this listener does not keep the manager
     * alive; each event returns early once the manager is gone.
     */
    private static class ServiceEventHandler implements BrowseServiceListener {

        private WeakReference<BrowserManager> managerRef;

        ServiceEventHandler(BrowserManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        /**
         * Sorts a plain array-backed copy using the entries' natural order, then writes the result
         * back into the target list.
         */
        private synchronized void sortServices(List<LelinkServiceInfo> services) {
            List<LelinkServiceInfo> newServices = Arrays.asList(services.toArray(new LelinkServiceInfo[0]));
            Collections.sort(newServices);
            services.clear();
            services.addAll(newServices);
        }

        /**
         * Rebuilds the online list from scratch, so entries that went offline drop out. This
         * method and sortServices lock the handler, not the manager.
         */
        private synchronized void collectOnline(List<LelinkServiceInfo> allServices, List<LelinkServiceInfo> onlineServices) {
            onlineServices.clear();
            for (LelinkServiceInfo info : allServices) {
                if (info.isOnLine()) {
                    onlineServices.add(info);
                }
            }
        }

        /**
         * Merges one sighting into allServices. isUpdate is true for alive events and changes only
         * the update call made in the uid branch.
         */
        private void resolveInfo(boolean isUpdate, BrowserInfo info) {
            if (managerRef == null) {
                LeLog.i(TAG, "resolveInfo reference is null");
                return;
            }

            if (info == null) {
                LeLog.i(TAG, "resolveInfo BrowserInfo is null");
                return;
            }


            BrowserManager browserManager = managerRef.get();
            if (browserManager == null) {
                LeLog.i(TAG, "resolveInfo manager is null");
                return;
            }

            List<LelinkServiceInfo> lelinkServiceInfos = browserManager.allServices;
            LelinkServiceInfo first = null;
            // The loop does not stop at the first match: every matching entry is updated, and
            // each later match is folded into the first and dropped, so a device seen under
            // several entries (a cloud entry by uid, a DLNA sighting by name and IP) becomes one.
            // Iteration runs over a snapshot of the copy-on-write list.
            for (LelinkServiceInfo item : lelinkServiceInfos) {
                if (!TextUtils.isEmpty(item.getUid()) && !TextUtils.isEmpty(info.getUid())) {
                    if (TextUtils.equals(item.getUid(), info.getUid())) {
                        if (isUpdate) {
                            item.updateByAliveBroserInfo(info);
                        } else {
                            item.updateByBroserInfo(info);
                        }
                        first = fold(lelinkServiceInfos, first, item);
                    }
                } else {
                    // Name/IP matches always use updateByBroserInfo, even for alive events.
                    if (TextUtils.equals(item.getName(), info.getName()) && TextUtils.equals(item.getIp(), info.getIp())) {
                        item.updateByBroserInfo(info);
                        first = fold(lelinkServiceInfos, first, item);
                    }
                }
            }

            // No existing entry matched, so the sighting becomes a new entry.
            if (first == null) {
                lelinkServiceInfos.add(new LelinkServiceInfo(info));
            }

            // The online list is rebuilt and reported only while a listener is set; without one,
            // onlineServices is left as it was.
            if (browserManager.browseListener != null) {
                //分发给用户层
                collectOnline(lelinkServiceInfos, browserManager.onlineServices);
                sortServices(browserManager.onlineServices);
                browserManager.browseListener.onBrowse(1, browserManager.onlineServices);
            }
        }


        /** Returns the first match; a later match gives it the types it lacks and leaves the list. */
        private LelinkServiceInfo fold(List<LelinkServiceInfo> services, LelinkServiceInfo first, LelinkServiceInfo item) {
            if (first == null) {
                return item;
            }
            // Only browser types the first entry lacks are copied, so for a type both entries
            // share, the first entry keeps its own info.
            for (BrowserInfo browserInfo : item.getBrowserInfos().values()) {
                if (!first.getBrowserInfos().containsKey(browserInfo.getType())) {
                    first.updateByBroserInfo(browserInfo);
                }
            }
            services.remove(item);
            return first;
        }

        /**
         * Merges the new sighting first and then, when cloud is enabled, sends it to the session
         * of its type.
         */
        @Override
        public void serviceAdded(BrowserInfo info) {
            if (managerRef == null) {
                LeLog.e(TAG, "serviceAdded imple reference is null");
                return;
            }

            if (info == null) {
                LeLog.e(TAG, "serviceAdded BrowserInfo is null");
                return;
            }

            LeLog.d(TAG, "LelinkServiceManagerImpl serviceAdded");
            LeLog.d(TAG, "serviceAdded name:" + info.getName() + " type:" + info.getType());
            BrowserManager browserManager = managerRef.get();
            if (browserManager == null) return;

            resolveInfo(false, info);

            if (!browserManager.noCloud) {
                browserManager.dispatchBrowserInfo(info);
            }
        }


        /**
         * Refreshes a sighting that is already known; it uses the same matching rules as an add,
         * and an unmatched sighting is still added as a new entry.
         */
        @Override
        public void serviceAlive(BrowserInfo info) {
            LeLog.d(TAG, "serviceAlive uid:" + info.getUid() + " name:" + info.getName() + " type:" + info.getType());
            resolveInfo(true, info);
        }

        /**
         * Removes every entry matching the sighting, using the same uid-or-name/IP rule as
         * resolveInfo.
         */
        @Override
        public void serviceRemoved(BrowserInfo info) {
            if (managerRef == null) {
                LeLog.e(TAG, "serviceAdded imple reference is null");
                return;
            }

            if (info == null) {
                LeLog.e(TAG, "serviceAdded BrowserInfo is null");
                return;
            }

            BrowserManager browserManager = managerRef.get();
            if (browserManager == null) return;

            List<LelinkServiceInfo> services = browserManager.allServices;
            // The copy-on-write iterator walks a snapshot and cannot remove; entries leave the list.
            Iterator<LelinkServiceInfo> iterator = services.iterator();
            while (iterator.hasNext()) {
                LelinkServiceInfo service = iterator.next();
                // Uid matching applies only when both uids are non-empty; otherwise name and IP
                // decide.
                if (!TextUtils.isEmpty(service.getUid()) && !TextUtils.isEmpty(info.getUid())) {
                    if (TextUtils.equals(service.getUid(), info.getUid())) {
                        services.remove(service);
                    }
                } else {
                    if (TextUtils.equals(service.getName(), info.getName()) && TextUtils.equals(service.getIp(), info.getIp())) {
                        services.remove(service);
                    }
                }

            }

            // Same reporting step as resolveInfo, so listeners see removals as an updated online
            // list.
            if (browserManager.browseListener != null) {
                collectOnline(services, browserManager.onlineServices);
                sortServices(browserManager.onlineServices);
                browserManager.browseListener.onBrowse(1, browserManager.onlineServices);
            }
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    protected List<LelinkServiceInfo> getOnlineServices() {
        return onlineServices;
    }

    /**
     * Synchronized on the manager, which is a different lock from ServiceEventHandler's.
     */
    protected synchronized void startBrowse(int deviceType) {
        // started is set only by activate(); before that, a browse request just clears the results
        // and reports code -1.
        if (!started) {
            onlineServices.clear();
            allServices.clear();
            if (browseListener != null) {
                browseListener.onBrowse(-1, onlineServices);
            }
            return;
        }

        //记录当前需要搜索的设备类型
        browseType = deviceType;
        //实例化响应的连接实例
        ensureSessions(deviceType);
        int num = sessions.size();
        //启动连接实例
        for (int i = 0; i < num; i++) {
            BrowserSession session = sessions.valueAt(i);
            Message message = Message.obtain();
            // start browsing
            message.what = BrowserSession.MSG_START;
            session.sendMessage(message);
        }
        // The context and sync callback are re-applied on each start before cloud sync begins.
        if (browseCore != null && !noCloud) {
            browseCore.setContext(context);
            browseCore.setSyncCallback(syncListener);
            browseCore.startSync();
        }
    }

    protected void setBrowseListener(final IBrowseListener browseListener) {
        this.browseListener = browseListener;
    }

    /**
     * An empty code throws IllegalArgumentException. A code that fails to parse reports 0 with
     * null; otherwise the listener gets 1 with either the matching online entry or the parsed one.
     */
    protected void addQRLelinkServiceInfo(String qrCodeStr, final IQRCodeListener listener) {
        if (TextUtils.isEmpty(qrCodeStr)) {
            throw new IllegalArgumentException("addQRLelinkServiceInfo QRCode can't empty");
        }
        QRCodeParser.parse(qrCodeStr, new QRCodeParser.QRParseListener() {
            @Override
            public void onParse(LelinkServiceInfo result) {
                if (result == null) {
                    if (listener != null) {
                        listener.onParceResult(0, result);
                    }
                } else {
                    // An already-online match is returned as it is, and nothing is dispatched to
                    // the sessions.
                    LelinkServiceInfo info = QRCodeParser.findExisting(result, onlineServices);
                    if (info == null) {
                        LeLog.d(TAG, "addQRLelinkServiceInfo not equals");
                        // When no sessions exist, type 1 creates Lelink and IM sessions only, so a
                        // DLNA info in the code finds no session and is dropped.
                        if (BrowserManager.this.sessions.size() <= 0) {
                            ensureSessions(1);
                        }
                        Map<Integer, BrowserInfo> browserInfos = result.getBrowserInfos();
                        if (browserInfos != null && browserInfos.size() > 0) {
                            for (Integer type : browserInfos.keySet()) {
                                dispatchBrowserInfo(browserInfos.get(type));
                            }
                        }
                    } else {
                        result = info;
                    }
                    if (listener != null) {
                        listener.onParceResult(1, result);
                    }
                }
            }
        });
    }

    /**
     * Passes the entries straight to BrowseCore.
     */
    public void saveServiceInfos(LelinkServiceInfo... infos) {
        browseCore.saveServiceInfos(infos);
    }

    /**
     * Resets browseType so network callbacks won't restart browsing. The result is reported before
     * clearResults empties onlineServices, so the report still reflects the devices found.
     * Sessions are stopped and removed, so the next start creates new ones.
     */
    protected void stopBrowse() {
        browseType = -2500;
        //上报结束浏览
        reportBrowseResult();
        if (sessions != null) {
            int num = sessions.size();
            for (int i = 0; i < num; i++) {
                BrowserSession session = sessions.valueAt(i);
                if (session != null) {
                    session.stopAdapter();
                }
            }
            sessions.clear();
        }
        clearResults();
        if (browseCore != null && !noCloud) {
            browseCore.stopSync();
        }
    }

    /**
     * Must precede startBrowse, which otherwise does nothing but clear the results.
     */
    protected void activate() {
        started = true;
        if (browseCore != null) {
            browseCore.enable();
        }
    }

    /**
     * Releases and drops all sessions and clears results, but keeps browseType and cloud sync
     * running.
     */
    protected synchronized void stopSessions() {
        if (sessions != null) {
            int num = sessions.size();
            for (int i = 0; i < num; i++) {
                BrowserSession session = sessions.valueAt(i);
                if (session != null) {
                    session.release();
                }
            }
            sessions.clear();
        }
        clearResults();
    }

    private static class SyncListener implements SyncCallback {
        private static final String TAG = "SyncListener";
        private WeakReference<BrowserManager> browserWeakReference;

        SyncListener(BrowserManager browserManager) {
            browserWeakReference = new WeakReference<>(browserManager);
        }


        /**
         * Returns a new list holding only entries with a non-empty uid, since only those are
         * passed to syncServiceInfos.
         */
        private List<LelinkServiceInfo> filterWithUid(List<LelinkServiceInfo> onLineInfo) {
            final List<LelinkServiceInfo> lelinkServiceInfoList = new CopyOnWriteArrayList<>();
            for (LelinkServiceInfo lsi : onLineInfo) {
                if (TextUtils.isEmpty(lsi.getUid())) continue;
                lelinkServiceInfoList.add(lsi);
            }
            return lelinkServiceInfoList;
        }

        /**
         * No action for this callback.
         */
        @Override
        public void onAddDevice(LelinkServiceInfo... infos) {

        }

        /**
         * Pushes the local entries that have a uid to the cloud; a null list is ignored.
         */
        @Override
        public void onLocalAddToCloud(List<LelinkServiceInfo> info) {
            LeLog.i(TAG, "SyncListener onLocalAddToCloud:" + info);

            if (info == null) {
                LeLog.e(TAG, "SyncListener infos is empty");
                return;
            }

            BrowserManager browserManager = browserWeakReference.get();
            if (browserManager == null) {
                LeLog.e(TAG, "onLocalAddToCloud browserManager is empty");
                return;
            }

            final List<LelinkServiceInfo> services = filterWithUid(info);
            browserManager.browseCore.syncServiceInfos(services.toArray(new LelinkServiceInfo[services.size()]));
        }

        /**
         * Enriches cloud entries with local data, re-syncs them if anything matched, and always
         * dispatches all of them to the sessions.
         */
        @Override
        public void onSync(int code, List<LelinkServiceInfo> infos) {
            LeLog.i(TAG, "SyncListener onSync:" + infos);

            if (infos == null) {
                LeLog.e(TAG, "SyncListener infos is empty");
                return;
            }

            BrowserManager browserManager = browserWeakReference.get();
            if (browserManager == null) {
                LeLog.e(TAG, "onRead browserManager is empty");
                return;
            }

            boolean isChange = false;

            for (LelinkServiceInfo info : infos) {
                for (LelinkServiceInfo lelinkServiceInfo : browserManager.allServices) {
                    // Each local entry that matches overwrites name and IP, so when several local
                    // entries match, the last one wins; its browser infos are added to the cloud
                    // entry.
                    if (isSameService(info, lelinkServiceInfo)) {
                        info.setName(lelinkServiceInfo.getName());
                        info.setIp(lelinkServiceInfo.getIp());
                        Map<Integer, BrowserInfo> browserInfos = lelinkServiceInfo.getBrowserInfos();
                        if (browserInfos != null && !browserInfos.isEmpty()) {
                            for (Integer type : browserInfos.keySet()) {
                                BrowserInfo localBrowserInfo = browserInfos.get(type);
                                info.updateByBroserInfo(localBrowserInfo);
                            }
                        }
                        isChange = true;
                    }
                }
            }
            LeLog.i(TAG, "SyncListener isChange:" + isChange);

            // Re-syncs only when at least one cloud entry matched a local one.
            if (isChange) {
                final List<LelinkServiceInfo> services = filterWithUid(infos);
                browserManager.browseCore.syncServiceInfos(services.toArray(new LelinkServiceInfo[services.size()]));
            }
            //分发搜索到得设备信息集合
            browserManager.dispatchServiceInfos(infos);
        }
    }

    /**
     * Drops the results and sessions, then restarts with the remembered type if browsing was
     * requested; the restart still needs started to be true.
     */
    protected void onWifiEnabled() {
        LeLog.i(TAG, "enableWifi");
        clearResults();
        if (sessions != null && sessions.size() > 0) {
            int num = sessions.size();
            for (int i = 0; i < num; i++) {
                sessions.valueAt(i).release();
            }
            sessions.clear();
        }
        if (browseType != -2500) {
            startBrowse(browseType);
        }
    }

    /**
     * Keeps browseType so a later Wi-Fi enable can restart browsing.
     */
    protected void onWifiDisabled() {
        LeLog.i(TAG, "disabledWifi");
        clearResults();
        if (sessions != null && sessions.size() > 0) {
            int num = sessions.size();
            for (int i = 0; i < num; i++) {
                BrowserSession session = sessions.valueAt(i);
                session.release();
            }
            sessions.clear();
        }
    }

    /**
     * Starts only the IM session (type 4), then restores browseType so a later Wi-Fi restart uses
     * the full original type. Sessions are not released here, so any existing ones also get
     * MSG_START.
     */
    protected void onMobileEnabled() {
        LeLog.i(TAG, "enableMobile");
        clearResults();
        if (browseType != -2500) {
            int oldDeviceType = browseType;
            startBrowse(4);
            browseType = oldDeviceType;
        }
    }

    /**
     * Releases every session without resetting browseType.
     */
    protected void onMobileDisabled() {
        LeLog.i(TAG, "disabledMobile");
        clearResults();
        if (sessions != null) {
            int num = sessions.size();
            for (int i = 0; i < num; i++) {
                BrowserSession session = sessions.valueAt(i);
                session.release();
            }
            sessions.clear();
        }
    }

    private final static String REPORT_ONLINE = "1";
    private final static String REPORT_OFFLINE = "2";

    /**
     * Sends "1" when any device is online and "2" otherwise, tagged with the report session id and
     * app version.
     */
    public void reportBrowseResult() {

        String browseResult;
        if (onlineServices == null || onlineServices.size() == 0) {
            browseResult = REPORT_OFFLINE;
        } else {
            browseResult = REPORT_ONLINE;
        }

        SourceDataReport.getInstance().onBrowseResultSend(SourceDataReport.getInstance().getSessionId(), browseResult, Session.getInstance().appVersion);
    }


    /**
     * Does nothing when no device is online. Entries with a uid go into a comma-joined uid list,
     * such as "a,b".
     */
    public synchronized void reportRelation() {

        if (onlineServices == null || onlineServices.size() <= 0) {
            return;
        }

        StringBuilder ulist = new StringBuilder();
        StringBuilder dlist = new StringBuilder();

        for (LelinkServiceInfo lelinkServiceInfo : onlineServices) {
            if (!TextUtils.isEmpty(lelinkServiceInfo.getUid())) {
                ulist.append(lelinkServiceInfo.getUid());
                ulist.append(",");
            } else if (lelinkServiceInfo.getBrowserInfos() != null && lelinkServiceInfo.getBrowserInfos().size() == 1 && lelinkServiceInfo.getTypes().equals("DLNA")) {
                    // Entries without a uid that have exactly one browser info, with types equal
                    // to "DLNA", add manufacturer|name|current time in milliseconds to the second
                    // list.
                    BrowserInfo browserInfo = lelinkServiceInfo.getBrowserInfos().get(BrowserInfo.TYPE_DLNA);
                    if (browserInfo != null && browserInfo.getExtras() != null) {
                        dlist.append(browserInfo.getExtras().get("manufacturer"));
                        dlist.append("|");
                        dlist.append(browserInfo.getName());
                        dlist.append("|");
                        dlist.append(System.currentTimeMillis());
                        dlist.append(",");
                    }

            }
        }

        // Removes the trailing separator added in the loop; both lists skip this step when nothing
        // was added.
        if (!TextUtils.isEmpty(ulist)) {
            ulist.deleteCharAt(ulist.length() - 1);
        }

        if (!TextUtils.isEmpty(dlist)) {
            dlist.deleteCharAt(dlist.length() - 1);
        }

        LeLog.i(TAG, "start report relation -->  ulist " + ulist.toString() + "  dlist +" + dlist.toString());

        SourceDataReport.getInstance().relation(ulist.toString(), dlist.toString(), 200.0, 200.0);
    }

}
