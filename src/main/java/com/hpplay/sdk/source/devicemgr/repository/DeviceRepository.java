/*
 * Declares a device store that can be read, changed one batch at a time, synced, and started or
 * stopped, with results sent to a DeviceRepositoryListener. A nested observer interface covers
 * added, deleted and synced devices.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface DeviceRepository {

    List<LelinkServiceInfo> getDevices();

    void setListener(DeviceRepositoryListener listener);

    void addDevices(LelinkServiceInfo... lelinkServiceInfos);

    void deleteDevices(LelinkServiceInfo... lelinkServiceInfos);

    void syncDevices();

    void start();

    void stop();

    public interface DeviceRepositoryObserver {
        void onAddDevice(LelinkServiceInfo lelinkServiceInfo);

        void onDeleteDevice(LelinkServiceInfo... lelinkServiceInfos);

        void onSync(List<LelinkServiceInfo> lelinkServiceInfos);
    }
}
