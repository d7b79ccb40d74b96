/*
 * Process-wide gate in front of SyncService that forwards history operations only once the core is
 * both enabled and given a context. Each public operation checks ready first and logs and returns
 * when either is missing, so calls made too early are dropped, not queued. Results from
 * SyncService pass through Forwarder, which reads the current callback and syncing flag at
 * delivery time.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.sync.SyncService;
import com.hpplay.sdk.source.browse.sync.SyncService.SyncCallback;

import java.util.List;

/**
 * The shared device-history core: one SyncService over the local history and the cloud list.
 * Nothing is stored or synced until enable() (after auth) and setContext(); the cloud list is
 * handed to the callback only between startSync() and stopSync().
 */
public class BrowseCore {
    private static final String TAG = "BrowseCore";
    private static BrowseCore sInstance;
    private SyncService syncService;
    private SyncCallback syncCallback;
    private boolean enabled;
    private boolean syncing;

    private BrowseCore() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized BrowseCore getInstance() {
        if (sInstance == null) {
            sInstance = new BrowseCore();
        }
        return sInstance;
    }

    public void setSyncCallback(SyncCallback callback) {
        syncCallback = callback;
    }

    /**
     * The first context builds the SyncService; later ones are ignored.
     */
    public synchronized void setContext(Context context) {
        if (syncService == null && context != null) {
            // The service receives the application context, not the one passed in, so an Activity
            // given here is not handed on.
            syncService = new SyncService(context.getApplicationContext());
            syncService.setCallback(new Forwarder());
        }
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Before enable and setContext this does nothing and syncing stays false, so cloud results
     * keep being withheld.
     */
    public void startSync() {
        if (!ready("startSync")) {
            return;
        }
        syncing = true;
        syncService.startSync();
    }

    /**
     * Only clears the flag. SyncService is not told, and Forwarder drops any later onSync and
     * onLocalAddToCloud results.
     */
    public void stopSync() {
        syncing = false;
    }

    /**
     * A receiver just connected: kept in the local history and added to the cloud list.
     */
    public void upload(LelinkServiceInfo info) {
        if (info == null || !ready("upload")) {
            return;
        }
        syncService.addDevices(info);
    }

    /**
     * Adds the given receivers to the cloud list.
     */
    public void syncServiceInfos(LelinkServiceInfo... infos) {
        // Null or empty input returns before the ready check, so it is not logged.
        if (infos == null || infos.length == 0 || !ready("syncServiceInfos")) {
            return;
        }
        syncService.addCloudDevices(infos);
    }

    /**
     * Reached from deleteRemoteServiceInfo: the cloud list is saved without the given receivers.
     */
    public void saveServiceInfos(LelinkServiceInfo... infos) {
        if (infos == null || infos.length == 0 || !ready("saveServiceInfos")) {
            return;
        }
        syncService.deleteCloudDevices(infos);
    }

    /**
     * Reached from performAction(4097): the given receivers leave the local history.
     */
    public void deleteLocalServiceInfos(LelinkServiceInfo... infos) {
        if (infos == null || infos.length == 0 || !ready("deleteLocalServiceInfos")) {
            return;
        }
        syncService.deleteLocalDevices(infos);
    }

    private boolean ready(String what) {
        if (!enabled || syncService == null) {
            LeLog.i(TAG, what + " skipped, enabled:" + enabled + " context set:" + (syncService != null));
            return false;
        }
        return true;
    }

    private class Forwarder implements SyncCallback {
        @Override
        public void onAddDevice(LelinkServiceInfo... infos) {
            if (syncCallback != null) {
                syncCallback.onAddDevice(infos);
            }
        }

        @Override
        public void onLocalAddToCloud(List<LelinkServiceInfo> infos) {
            // Cloud results pass only while syncing; outside that window they are discarded, not
            // buffered.
            if (syncing && syncCallback != null) {
                syncCallback.onLocalAddToCloud(infos);
            }
        }

        @Override
        public void onSync(int code, List<LelinkServiceInfo> infos) {
            if (syncing && syncCallback != null) {
                syncCallback.onSync(code, infos);
            }
        }
    }
}
