/*
 * Keeps a cloud-backed device list. Adds and deletes post each device's uid and name, along with
 * the session's uid, appid, hid and token, to cloud endpoints. Sync fetches the list and rebuilds
 * the in-memory copy. Requests run through AsyncManager, and results reach the single listener set
 * by setListener. Only a successful sync changes the cached list. Adds and deletes leave it as it
 * is, but they read it first: an add is skipped when all of its devices are already stored, and a
 * delete is skipped unless all of its devices are stored.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDeviceRepository implements DeviceRepository {
    private static final String TAG = "RemoteDeviceRepository";
    private Context context;
    /**
     * Copy-on-write, so code iterating the list handed out by getDevices works on a snapshot and
     * does not throw if a sync clears and refills the list at the same time.
     */
    private List<LelinkServiceInfo> devices;
    private DeviceRepositoryListener listener;

    public RemoteDeviceRepository(Context context) {
        this.context = context;
        devices = new CopyOnWriteArrayList<>();
    }

    @Override
    public List<LelinkServiceInfo> getDevices() {
        // Returns the live list, not a copy. The next successful sync clears and refills this same
        // object.
        return devices;
    }

    @Override
    public void setListener(DeviceRepositoryListener listener) {
        // Only one listener is held, so a later call replaces it. With null, every result callback
        // is dropped silently.
        this.listener = listener;
    }

    /**
     * 过滤同uid设备[并认为名字也相同，true表示需要过滤掉，false表示不过滤]
     */
    private boolean filterDuplicateLelinkServiceInfo(LelinkServiceInfo... lelinkServiceInfos) {
        // Counts the arguments that match a stored device with equal uid and name. For example,
        // two arguments that each match a stored device give 2 == 2, so the call is filtered. A
        // null argument is skipped but still counts toward the array length.
        int sameUidNum = 0;
        for (LelinkServiceInfo given : lelinkServiceInfos) {
            if (given == null) {
                continue;
            }
            for (LelinkServiceInfo stored : devices) {
                if (stored == null) {
                    continue;
                }
                if (TextUtils.equals(given.getUid(), stored.getUid()) && TextUtils.equals(given.getName(), stored.getName())) {
                    sameUidNum++;
                    LeLog.i(TAG, "filterDuplicateLelinkServiceInfo sameInfo uid:" + given.getUid() + " name:" + given.getName());
                    break;
                }
            }
        }
        return sameUidNum == lelinkServiceInfos.length;
    }

    /**
     * 过滤同uid设备[true表示需要过滤掉，false表示不过滤]
     */
    private boolean filterSameUidLelinkServiceInfo(LelinkServiceInfo... lelinkServiceInfos) {
        // Uses the same counting as filterDuplicateLelinkServiceInfo but matches on uid alone. For
        // example, with arguments [A, B] where only A's uid is stored, the count is 1 against a
        // length of 2, so the method returns false. A null argument can never be counted, so any
        // null entry makes the result false.
        int sameUidNum = 0;
        for (LelinkServiceInfo given : lelinkServiceInfos) {
            if (given == null) {
                continue;
            }
            for (LelinkServiceInfo stored : devices) {
                if (stored == null) {
                    continue;
                }
                if (TextUtils.equals(given.getUid(), stored.getUid())) {
                    sameUidNum++;
                    LeLog.i(TAG, "filterSameUidLelinkServiceInfo sameInfo uid:" + given.getUid() + " name:" + given.getName());
                    break;
                }
            }
        }
        return sameUidNum == lelinkServiceInfos.length;
    }

    @Override
    public void addDevices(LelinkServiceInfo... lelinkServiceInfos) {
        LeLog.i(TAG, "addDevice infos:" + lelinkServiceInfos);
        // Null or empty input returns before any request, and the listener gets no callback.
        if (lelinkServiceInfos == null || lelinkServiceInfos.length <= 0) {
            LeLog.i(TAG, "addDevice infos is null");
            return;
        }
        // The add is skipped with no listener callback only when every given device already has a
        // stored entry with the same uid and name. If even one device is new, the whole batch is
        // sent, including the devices already present.
        if (filterDuplicateLelinkServiceInfo(lelinkServiceInfos)) {
            LeLog.i(TAG, "addDevice filterDuplicateLelinkServiceInfo is true");
            return;
        }
        // These four session values identify the caller. deleteDevices and syncDevices build the
        // same map.
        Map<String, String> params = new HashMap<>();
        params.put("uid", Session.getInstance().getUID64());
        params.put("appid", Session.getInstance().appKey);
        params.put("hid", Session.getInstance().getHID());
        params.put("token", Session.getInstance().token);
        // Each device becomes an object with the keys u and name. If put throws, the remaining
        // devices are dropped, but the partial array is still sent.
        JSONArray tvs = new JSONArray();
        try {
            for (LelinkServiceInfo info : lelinkServiceInfos) {
                JSONObject object = new JSONObject();
                object.put("u", info.getUid());
                object.put("name", info.getName());
                tvs.put(object);
            }
        } catch (JSONException e) {
            LeLog.w(TAG, e);
        }
        params.put("tvs", tvs.toString());
        String strData = HapplayUtils.getMapParams(params);
        AsyncHttpParameter httpParameter = new AsyncHttpParameter(CloudAPI.sAddDevice, strData);
        // Sent as a POST. syncDevices sets no method, so it uses whatever AsyncHttpParameter
        // defaults to.
        httpParameter.in.requestMethod = AsyncHttpParameter.In.METHOD_POST;
        AsyncHttpRequestListener httpRequestListener = new AsyncHttpRequestListener() {

            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                LeLog.i(TAG, "addDevice onRequestResult result:" + parameter.out.getResult());
                // A resultType of 2 is treated as a cancelled request and returns with no listener
                // callback at all.
                if (parameter.out.resultType == 2) {
                    LeLog.i(TAG, "addDevice onRequestResult cancel");
                    return;
                }
                // Any other non-success resultType skips parsing and reaches the failure callback
                // at the end.
                if (parameter.out.resultType == AsyncHttpParameter.Out.RESULT_SUCCESS) {
                    try {
                        String responseData = (String) parameter.out.getResult();
                        JSONObject object = new JSONObject(responseData);
                        int status = object.optInt("status");
                        // The body must be JSON with status 200 and a data object. If either check
                        // fails, the listener gets RESULT_FAILURE with the same devices that were
                        // passed in.
                        if (status != 200) {
                            LeLog.i(TAG, "addDevices onRequestResult status is not 200");
                            if (listener != null) {
                                listener.onAdd(DeviceRepositoryListener.RESULT_FAILURE, lelinkServiceInfos);
                            }
                            return;
                        }
                        JSONObject data = object.optJSONObject("data");
                        if (data == null) {
                            LeLog.i(TAG, "syncDevices onRequestResult data is null");
                            if (listener != null) {
                                listener.onAdd(DeviceRepositoryListener.RESULT_FAILURE, lelinkServiceInfos);
                            }
                            return;
                        }
                        String msg = data.optString("msg");
                        // Success requires data.msg to equal "success", ignoring case. If msg
                        // differs, or the listener is null, control falls through to the final
                        // failure call, which does nothing when the listener is null.
                        if ("success".equalsIgnoreCase(msg)) {
                            if (listener != null) {
                                listener.onAdd(DeviceRepositoryListener.RESULT_SUCCESS, lelinkServiceInfos);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON is logged here and then reported as
                        // failure below.
                        LeLog.w(TAG, e);
                    }
                }
                // Shared fallback: transport failures, parse errors and a msg other than success
                // all end here with RESULT_FAILURE.
                if (listener != null) {
                    listener.onAdd(DeviceRepositoryListener.RESULT_FAILURE, lelinkServiceInfos);
                }
            }
        };
        AsyncManager.getInstance().exeHttpTask(httpParameter, httpRequestListener);
    }

    @Override
    public void deleteDevices(LelinkServiceInfo... lelinkServiceInfos) {
        // Null or empty input returns with no request.
        if (lelinkServiceInfos == null || lelinkServiceInfos.length <= 0) {
            LeLog.i(TAG, "deleteDevice infos is null");
            return;
        }
        // The delete goes ahead only when every given device's uid appears in the last synced
        // list. A device the last sync did not return, or a null entry, stops the whole batch, and
        // no callback is made. Names are not compared here, although both uid and name are sent.
        if (!filterSameUidLelinkServiceInfo(lelinkServiceInfos)) {
            LeLog.i(TAG, "deleteDevice not exit in remote");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", Session.getInstance().getUID64());
        params.put("appid", Session.getInstance().appKey);
        params.put("hid", Session.getInstance().getHID());
        params.put("token", Session.getInstance().token);
        JSONArray tvs = new JSONArray();
        try {
            for (LelinkServiceInfo info : lelinkServiceInfos) {
                JSONObject object = new JSONObject();
                object.put("u", info.getUid());
                object.put("name", info.getName());
                tvs.put(object);
            }
        } catch (JSONException e) {
            LeLog.w(TAG, e);
        }
        params.put("tvs", tvs.toString());
        String strData = HapplayUtils.getMapParams(params);
        AsyncHttpParameter httpParameter = new AsyncHttpParameter(CloudAPI.sDeleteDevice, strData);
        httpParameter.in.requestMethod = AsyncHttpParameter.In.METHOD_POST;
        // The response is only logged. The listener gets no delete callback, and the cached list
        // keeps the deleted devices until the next successful sync.
        AsyncHttpRequestListener httpRequestListener = new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                LeLog.i(TAG, "deleteDevice onRequestResult:" + parameter.out.getResult());
            }
        };
        AsyncManager.getInstance().exeHttpTask(httpParameter, httpRequestListener);
    }

    @Override
    public void syncDevices() {
        // Only the session parameters are sent, with no device data. No request method is set.
        Map<String, String> params = new HashMap<>();
        params.put("uid", Session.getInstance().getUID64());
        params.put("appid", Session.getInstance().appKey);
        params.put("hid", Session.getInstance().getHID());
        params.put("token", Session.getInstance().token);
        String strData = HapplayUtils.getMapParams(params);
        AsyncHttpParameter httpParameter = new AsyncHttpParameter(CloudAPI.sGetDevice, strData);
        AsyncHttpRequestListener httpRequestListener = new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                LeLog.i(TAG, "syncDevices onRequestResult result:" + parameter.out.getResult());
                // As in addDevices, resultType 2 counts as a cancel and returns with no callback,
                // so the cached list is left unchanged.
                if (parameter.out.resultType == 2) {
                    LeLog.i(TAG, "syncDevices onRequestResult cancel");
                    return;
                }
                if (parameter.out.resultType == AsyncHttpParameter.Out.RESULT_SUCCESS) {
                    try {
                        String responseData = (String) parameter.out.getResult();
                        JSONObject object = new JSONObject(responseData);
                        int status = object.optInt("status");
                        // A status other than 200, a missing data object, a parse error or a
                        // failed transport all report RESULT_FAILURE with a null list and leave
                        // the cached devices untouched.
                        if (status != 200) {
                            LeLog.i(TAG, "syncDevices onRequestResult status is not 200");
                            if (listener != null) {
                                listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                            }
                            return;
                        }
                        JSONObject data = object.optJSONObject("data");
                        if (data == null) {
                            LeLog.i(TAG, "syncDevices onRequestResult data is null");
                            if (listener != null) {
                                listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                            }
                            return;
                        }
                        JSONArray tvs = data.optJSONArray("tvs");
                        // A missing tvs array is reported as failure and leaves the current list
                        // untouched; an empty one empties it.
                        if (tvs == null) {
                            LeLog.i(TAG, "syncDevices onRequestResult tvs is null");
                            if (listener != null) {
                                listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                            }
                            return;
                        }
                        // The list is cleared only after status, data and the tvs array have all
                        // been checked.
                        devices.clear();
                        // Each element becomes a new LelinkServiceInfo filled by
                        // updateBySyncJSONObject. An element that is not a JSON object reaches
                        // that method as null, because optJSONObject returns null for it.
                        int tvsLength = tvs.length();
                        for (int i = 0; i < tvsLength; i++) {
                            LelinkServiceInfo info = new LelinkServiceInfo();
                            JSONObject tv = tvs.optJSONObject(i);
                            info.updateBySyncJSONObject(tv);
                            devices.add(info);
                        }
                        // The listener receives the live list itself, so it sees later syncs
                        // change it. If no listener is set, control falls through to the failure
                        // call, which then does nothing.
                        if (listener != null) {
                            listener.onSync(DeviceRepositoryListener.RESULT_SUCCESS, devices);
                            return;
                        }
                    } catch (JSONException e) {
                        LeLog.w(TAG, e);
                    }
                }
                if (listener != null) {
                    listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                }
            }
        };
        AsyncManager.getInstance().exeHttpTask(httpParameter, httpRequestListener);
    }

    /**
     * Both lifecycle methods do nothing here: this repository holds no thread or handler to set up
     * or release, unlike LocalDeviceRepository.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
