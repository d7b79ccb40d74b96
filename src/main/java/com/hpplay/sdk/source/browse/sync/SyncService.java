/*
 * Stands between the two device repositories and one SyncCallback. Requests go out to
 * LocalDeviceRepository and RemoteDeviceRepository, and each repository's results come back
 * through its own listener class, which passes on only some of them. A successful local add
 * becomes onAddDevice, and a local offer to the cloud becomes onLocalAddToCloud. A successful
 * cloud add starts a fresh cloud fetch, and every cloud fetch result becomes onSync; delete
 * results are not passed on.
 */
package com.hpplay.sdk.source.browse.sync;

import android.content.Context;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.devicemgr.repository.DeviceRepositoryListener;
import com.hpplay.sdk.source.devicemgr.repository.LocalDeviceRepository;
import com.hpplay.sdk.source.devicemgr.repository.RemoteDeviceRepository;

import java.util.List;

/**
 * Keeps the local device history and the cloud device list in step: connected receivers go into
 * both, the local history is offered to the cloud, and the cloud list is handed to the callback.
 * All callbacks arrive on the main thread.
 */
public class SyncService {
    private static final String TAG = "SyncService";
    private final LocalDeviceRepository localRepository;
    private final RemoteDeviceRepository remoteRepository;
    /**
     * Null until setCallback; results that arrive before then are at most logged and then dropped.
     */
    private SyncCallback callback;

    public interface SyncCallback {
        void onAddDevice(LelinkServiceInfo... infos);

        void onLocalAddToCloud(List<LelinkServiceInfo> infos);

        void onSync(int code, List<LelinkServiceInfo> infos);
    }

    public SyncService(Context context) {
        localRepository = new LocalDeviceRepository(context);
        remoteRepository = new RemoteDeviceRepository(context);
        // The listeners are attached before start so that anything the repositories report from
        // then on reaches them.
        localRepository.setListener(new LocalListener());
        remoteRepository.setListener(new RemoteListener());
        localRepository.start();
        remoteRepository.start();
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Offers the local history to the cloud and fetches the cloud list.
     */
    public void startSync() {
        // The two requests go out one after the other, and their results come back separately
        // through the two listeners.
        localRepository.syncDevicesToCloud();
        remoteRepository.syncDevices();
    }

    /**
     * A connected receiver goes into the local history and the cloud list.
     */
    public void addDevices(LelinkServiceInfo... infos) {
        localRepository.addDevices(infos);
        remoteRepository.addDevices(infos);
    }

    /**
     * Unlike addDevices, only the cloud list changes; the local history stays as it was.
     */
    public void addCloudDevices(LelinkServiceInfo... infos) {
        remoteRepository.addDevices(infos);
    }

    public void deleteLocalDevices(LelinkServiceInfo... infos) {
        localRepository.deleteDevices(infos);
    }

    public void deleteCloudDevices(LelinkServiceInfo... infos) {
        remoteRepository.deleteDevices(infos);
    }

    private class LocalListener implements DeviceRepositoryListener {
        @Override
        public void onAdd(int code, LelinkServiceInfo... infos) {
            LeLog.i(TAG, "local onAdd code:" + code);
            // RESULT_SUCCESS is inherited from DeviceRepositoryListener; any other code is only
            // logged.
            if (code == RESULT_SUCCESS && callback != null) {
                callback.onAddDevice(infos);
            }
        }

        @Override
        public void onDelete(int code, LelinkServiceInfo... infos) {
        }

        @Override
        public void onSync(int code, List<LelinkServiceInfo> infos) {
        }

        @Override
        public void onLocalAddToCloud(List<LelinkServiceInfo> infos) {
            if (callback != null) {
                callback.onLocalAddToCloud(infos);
            }
        }
    }

    private class RemoteListener implements DeviceRepositoryListener {
        @Override
        public void onAdd(int code, LelinkServiceInfo... infos) {
            LeLog.i(TAG, "cloud onAdd code:" + code);
            // The cloud list is fetched again, so the next add or delete is checked against it.
            if (code == RESULT_SUCCESS) {
                remoteRepository.syncDevices();
            }
        }

        @Override
        public void onDelete(int code, LelinkServiceInfo... infos) {
        }

        @Override
        public void onSync(int code, List<LelinkServiceInfo> infos) {
            LeLog.i(TAG, "cloud onSync code:" + code);
            // The code is passed on whatever its value, so the callback must check it before
            // trusting the list.
            if (callback != null) {
                callback.onSync(code, infos);
            }
        }

        @Override
        public void onLocalAddToCloud(List<LelinkServiceInfo> infos) {
        }
    }
}
