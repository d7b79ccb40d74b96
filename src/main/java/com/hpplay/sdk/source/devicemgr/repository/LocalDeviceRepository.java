/*
 * Stores devices through a LocalDeviceHandler that runs on a background HandlerThread created in
 * the constructor, so the repository is ready as soon as it exists. Every repository call forwards
 * to that handler. Once stop has cleared the handler, calls return early and getDevices returns
 * null. syncDevices and syncDevicesToCloud both call the handler's syncDevices; they differ only
 * in the flag they pass.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.devicemgr.handler.LocalDeviceHandler;

import java.util.List;

public class LocalDeviceRepository implements DeviceRepository {
    private static final String TAG = "LocalDeviceRepository";
    private Context context;
    private LocalDeviceHandler handler;

    public LocalDeviceRepository(Context context) {
        this.context = context;
        initHandler();
    }

    /**
     * The thread must be started before getLooper, which waits until the thread's looper exists.
     * The thread itself is not kept in a field; the handler reaches it only through the looper.
     */
    private void initHandler() {
        HandlerThread handlerThread = new HandlerThread("LocalDeviceHandler");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new LocalDeviceHandler(context, looper);
    }

    @Override
    public List<LelinkServiceInfo> getDevices() {
        if (handler != null) {
            return handler.getDevices();
        }
        return null;
    }

    @Override
    public void setListener(DeviceRepositoryListener listener) {
        if (handler == null) {
            return;
        }
        handler.setListener(listener);
    }

    @Override
    public void addDevices(LelinkServiceInfo... lelinkServiceInfos) {
        if (handler == null) {
            return;
        }
        // Devices go to the handler one call at a time, in argument order. A null array throws
        // here, because only the handler is null-checked.
        for (LelinkServiceInfo serviceInfo : lelinkServiceInfos) {
            handler.addDevice(serviceInfo);
        }
    }

    @Override
    public void deleteDevices(LelinkServiceInfo... lelinkServiceInfos) {
        if (handler == null) {
            return;
        }
        for (LelinkServiceInfo serviceInfo : lelinkServiceInfos) {
            handler.deleteDevice(serviceInfo);
        }
    }

    @Override
    public void syncDevices() {
        LeLog.i(TAG, "syncDevices LocalDeviceHandler:" + handler);
        if (handler == null) {
            return;
        }
        handler.syncDevices(false);
    }

    @Override
    public void start() {
        if (handler == null) {
            return;
        }
        handler.start();
    }

    @Override
    public void stop() {
        if (handler != null) {
            handler.stop();
            // Clearing the handler makes every later call return early.
            handler = null;
        }
    }

    /**
     * Passes true where syncDevices passes false. It is not declared in DeviceRepository, so
     * callers need the concrete LocalDeviceRepository type to reach it.
     */
    public void syncDevicesToCloud() {
        LeLog.i(TAG, "syncDevicesToCloud");
        if (handler == null) {
            return;
        }
        handler.syncDevices(true);
    }
}
