/*
 * Callback for repository requests: the result code (RESULT_FAILURE 0 or RESULT_SUCCESS 1) comes
 * with the devices involved. A separate callback, onLocalAddToCloud, passes a plain device list.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface DeviceRepositoryListener {
    int RESULT_FAILURE = 0;
    int RESULT_SUCCESS = 1;

    void onAdd(int code, LelinkServiceInfo... lelinkServiceInfos);

    void onDelete(int code, LelinkServiceInfo... lelinkServiceInfos);

    void onSync(int code, List<LelinkServiceInfo> lelinkServiceInfos);

    void onLocalAddToCloud(List<LelinkServiceInfo> lelinkServiceInfos);
}
