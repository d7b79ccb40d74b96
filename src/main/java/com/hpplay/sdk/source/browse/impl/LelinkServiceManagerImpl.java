/*
 * Public entry point for device discovery: the constructor wraps a BrowserManager, creates a
 * main-looper handler for delayed auth retries and registers a receiver for Wi-Fi, connectivity
 * and minute-tick broadcasts. setLelinkSetting is meant to come first, since it fills the shared
 * Session with the app key, secret and version that browse's auth retry and the receiver's retry
 * read back. Auth callbacks set the authSuccess and firstBoot flags, which decide whether later
 * network changes retry auth, and activate the browser manager. Teardown goes through release or
 * setOption with OPTION_RELEASE; only the latter sets released, which blocks later browsing and
 * relation-handler creation.
 */
package com.hpplay.sdk.source.browse.impl;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.common.utils.ThreadUtil;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.ILelinkServiceManager;
import com.hpplay.sdk.source.browse.api.IPinCodeListener;
import com.hpplay.sdk.source.browse.api.IQRCodeListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.handler.DelayedTaskHandler;
import com.hpplay.sdk.source.browse.handler.InteractHandler;
import com.hpplay.sdk.source.browse.info.BrowseOptionNames;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 投屏搜索管理端，负责SDK组件（如浏览器）的初始化、鉴权、监听网络变化、管理搜索生命周期
 */
public class LelinkServiceManagerImpl implements ILelinkServiceManager {

    private static final String LOG_TAG = "LelinkServiceManagerImpl";

    private static final String HAPPYCAST_PACKAGE = "com.hpplay.happycast";
    /**
     * Stays true until the first auth callback of either kind; while true, network events never
     * retry auth or create the relation handler.
     */
    private boolean firstBoot = true;
    private boolean authSuccess;
    private Context context;
    private BrowserManager browserManager;
    private RelationHandler relationHandler;
    private InteractHandler interactHandler;
    private NetworkChangeReceiver networkReceiver;

    /**
     * Set by browse and cleared by stopBrowse or by the next minute tick, which then reports
     * relation at once instead of waiting for its 60-tick cycle.
     */
    private boolean browsing = false;
    /**
     * Set only by OPTION_RELEASE; it makes browse a no-op, stops setLelinkSetting from rebuilding
     * the browser manager and stops initRelationHandler.
     */
    private boolean released;
    private AuthListener authListener;
    private DelayedTaskHandler delayHandler;

    /**
     * An Application is kept as is and any other context is replaced by its application context,
     * so the receiver registered below is registered on the application context.
     */
    public LelinkServiceManagerImpl(Context context) {
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        LeLog.d(LOG_TAG, "start init");
        browserManager = new BrowserManager(this.context);
        initHandlerLooper();
        registerNetworkReceiver();
    }

    /**
     * Returns 1 only when values[0] is a LelinkServiceInfo, which BrowseCore then deletes locally;
     * a null or empty array, or a first element that is null or of another type, returns 0.
     */
    private int deleteLocalServiceInfo(Object[] values) {
        LeLog.d(LOG_TAG, "deleteLocalServiceInfo");
        if (values == null || values.length < 1) {
            LeLog.w(LOG_TAG, "deleteLocalServiceInfo invalid values");
            return 0;
        }
        if (values[0] == null || !(values[0] instanceof LelinkServiceInfo)) {
            LeLog.w(LOG_TAG, "deleteLocalServiceInfo invalid values");
            return 0;
        }
        LelinkServiceInfo info = (LelinkServiceInfo) values[0];
        BrowseCore.getInstance().deleteLocalServiceInfos(info);
        return 1;
    }

    /**
     * Recreates the browser manager after release or a disconnect path has nulled it; does nothing
     * if one exists.
     */
    private void ensureBrowserManager() {
        if (browserManager == null) {
            browserManager = new BrowserManager(context);
        }
    }

    /**
     * Throws before any Session field is written, so a rejected setting leaves Session and the
     * manager as they were.
     */
    private void checkSetting(LelinkSetting setting) {
        if (setting == null) {
            throw new IllegalArgumentException("LelinkSetting can't be null");
        }
        if (TextUtils.isEmpty(setting.getAppKey())) {
            throw new IllegalArgumentException("Appkey can't be empty");
        }
        if (TextUtils.isEmpty(setting.getAppSecret())) {
            throw new IllegalArgumentException("AppSecret can't be empty");
        }
    }

    /**
     * Builds a new AuthSDK on every call. The caller's authListener, which may be null, is added
     * before init and the internal listener after it. resetRelation is true only from initSdk; the
     * retries from browse and reinitAuth pass false, so their success never starts the relation
     * handler.
     */
    private void initAuth(String appKey, String appSecret, String appVersion, boolean resetRelation) {
        AuthSDK sdk = new AuthSDK(context);
        sdk.addAuthListener(authListener);
        sdk.init(appKey, appSecret, appVersion);
        sdk.addAuthListener(new AuthListener() {
            @Override
            public void onAuthSuccess() {
                LeLog.d(LOG_TAG, "initAuth onAuthSuccess");
                // Clearing firstBoot here is what lets later Wi-Fi and mobile events retry auth.
                firstBoot = false;
                authSuccess = true;
                if (browserManager != null) {
                    browserManager.activate();
                }
                if (relationHandler != null && resetRelation) {
                    relationHandler.start();
                }
            }

            @Override
            public void onAuthFailed() {
                LeLog.d(LOG_TAG, "initAuth onAuthFailed");
                firstBoot = false;
                authSuccess = false;
                String tid = Session.getInstance().tid;
                String token = Session.getInstance().token;
                LeLog.d(LOG_TAG, "onAuthFailed tid:" + tid);
                // A tid and token already in Session still count as usable after a failure: the
                // browser manager is activated, and the relation handler is started on the initSdk
                // path or released on a retry path; with either value empty nothing more happens.
                if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(token)) {
                    if (browserManager != null) {
                        browserManager.activate();
                    }
                    if (relationHandler != null && resetRelation) {
                        relationHandler.start();
                    } else {
                        releaseRelationHandler();
                    }
                }
            }
        });
    }

    /**
     * Expects values[0] to be an IAPICallbackListener and values[1] a List; a wrong type or a
     * one-element array throws inside the try and ends with 0. A new InteractHandler replaces the
     * old one only when none exists or the current one is idle, so a busy handler also gives 0.
     */
    private int setInteractListener(Object[] values) {
        try {
            IAPICallbackListener listener = (IAPICallbackListener) values[0];
            List data = (List) values[1];
            if (listener != null && data != null) {
                if (interactHandler == null || interactHandler.isIdle()) {
                    interactHandler = new InteractHandler(listener, data);
                    interactHandler.start();
                    return 1;
                }
            }
        } catch (Exception e) {
            LeLog.w(LOG_TAG, e);
        }
        LeLog.w(LOG_TAG, "setInteractListener values is Invalid");
        return 0;
    }

    /**
     * Creates at most one RelationHandler, each on its own new HandlerThread, and none after
     * OPTION_RELEASE. Its RelationReportListener callback releases the handler when onReport
     * fires, so later calls here can create a fresh one.
     */
    private void initRelationHandler() {
        if (released) {
            return;
        }
        LeLog.d(LOG_TAG, "initLelinkRelationHandler");
        if (relationHandler != null) {
            LeLog.d(LOG_TAG, "lelinkRelationHandler is initiate");
            return;
        }
        HandlerThread thread = new HandlerThread("LelinkRelationHandler");
        thread.start();
        relationHandler = new RelationHandler(context, thread.getLooper());
        relationHandler.setCallback(new RelationReportListener(this));
    }

    private void initSdk(LelinkSetting setting) {

        LeLog.i(LOG_TAG, "SourceSDK appkey:" + setting.getAppKey() + " version:3.15.3-2018-12-25-16-35 commitId:9f8f160");
        LeLog.i(LOG_TAG, "DeviceInfo: model:" + Build.MODEL + " androidVersion:" + Build.VERSION.RELEASE);
        // Preference and Session are initialised before their fields are written and before
        // initAuth, which runs against that state.
        Preference.initPreference(context);
        Session.initSession(context);

        Session.getInstance().appKey = setting.getAppKey();
        Session.getInstance().appSecret = setting.getAppSecret();
        Session.getInstance().appVersion = setting.getAppVersion();
        // An empty user id leaves any tUid already in Session unchanged.
        if (TextUtils.isEmpty(setting.getUserId())) {
            LeLog.d(LOG_TAG, "tUid is empty");
        } else {
            Session.getInstance().tUid = setting.getUserId();
        }
        SourceDataReport.initDataReport(context);
        initAuth(setting.getAppKey(), setting.getAppSecret(), setting.getAppVersion(), true);

        // IMEI lookup failures are logged and treated like an empty IMEI.
        String imei = null;
        try {
            imei = DeviceUtil.getIMEI(context);
        } catch (Exception e) {
            LeLog.w(LOG_TAG, e);
        }
        // Without an IMEI, the UID refresh and login are pushed 30 seconds onto an IO thread,
        // isDelayToGetIMEI marks that wait, and no relation handler is created here; the
        // receiver's minute-tick branch creates it once an IMEI can be read.
        if (TextUtils.isEmpty(imei)) {
            LeLog.i(LOG_TAG, "initDatas not imei");
            Session.getInstance().isDelayToGetIMEI = true;
            ThreadUtil.executeByIoWithDelay(new ThreadUtil.SimpleTask<Void>() {
                @Override
                public Void doInBackground() {
                    Session.getInstance().isDelayToGetIMEI = false;
                    Session.getInstance().updateUID();
                    SourceDataReport.getInstance().login(setting.getAppVersion());
                    return null;
                }

                @Override
                public void onSuccess(Void result) {
                }
            }, 30, TimeUnit.SECONDS);
        } else {
            LeLog.i(LOG_TAG, "initDatas has imei");
            Session.getInstance().isDelayToGetIMEI = false;
            SourceDataReport.getInstance().login(setting.getAppVersion());
            initRelationHandler();
        }
    }

    /**
     * A null first element is accepted as success and leaves authListener as it was. The listener
     * is only read when initAuth builds an AuthSDK, so it must be set before setLelinkSetting to
     * receive the first auth result.
     */
    private int setAuthListenerOption(Object[] values) {
        LeLog.i(LOG_TAG, "setAuthListener: " + values[0]);
        if (values[0] == null) {
            return 1;
        }
        if (values[0] instanceof AuthListener) {
            authListener = (AuthListener) values[0];
            return 1;
        }
        LeLog.w(LOG_TAG, "setAuthListener values is Invalid");
        return 0;
    }

    private void initHandlerLooper() {
        // reinitAuth posts its 500 ms delayed retry on this handler, on the main looper whatever
        // thread builds the manager.
        delayHandler = new DelayedTaskHandler(Looper.getMainLooper());
    }

    /**
     * Same contract as setAuthListenerOption: null succeeds without change, a Boolean is copied
     * into Session, anything else returns 0.
     */
    private int setFilter501Version(Object[] values) {
        LeLog.i(LOG_TAG, "setAuthListener: " + values[0]);
        if (values[0] == null) {
            return 1;
        }
        if (values[0] instanceof Boolean) {
            Session.getInstance().isFilter501Version = (Boolean) values[0];
            return 1;
        }
        LeLog.w(LOG_TAG, "setAuthListener values is Invalid");
        return 0;
    }

    /**
     * Registers at most once per receiver instance; the three actions match the branches in
     * onReceive, and ACTION_TIME_TICK arrives once a minute to drive tickCount.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver(this);
        } else {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    private void releaseRelationHandler() {
        LeLog.d(LOG_TAG, "releaseLelinkRelationHandler");
        if (relationHandler != null) {
            relationHandler.release();
            relationHandler = null;
        }
    }

    @Override
    public void addPinCodeServiceInfo(String uid, IPinCodeListener listener) {
        // Before release the pin code is resolved whenever asked; after OPTION_RELEASE it is
        // resolved only if the last auth succeeded, and otherwise the listener is not passed on at
        // all.
        if (released && authSuccess) {
            PinCodeResolver.resolve(context, uid, listener);
            return;
        } else if (!released) {
            PinCodeResolver.resolve(context, uid, listener);
        }
    }

    @Override
    public void addQRServiceInfo(String qrCode, IQRCodeListener listener) {
        if (browserManager != null) {
            browserManager.addQRLelinkServiceInfo(qrCode, listener);
        }
    }

    @Override
    public void browse(int browserType) {
        if (released) {
            return;
        }
        // 非乐播投屏应用且没有调试文件时，搜索类型固定为0
        if (!HAPPYCAST_PACKAGE.equalsIgnoreCase(context.getPackageName())) {
            String debugFilePath = ContextPath.jointPath(Session.getInstance().contextPath.getPath("sdcard_hpplay"),
                    "lebo_debug");
            if (!new File(debugFilePath).exists()) {
                browserType = 0;
            }
        }
        // Marks browsing so the next minute tick reports relation without waiting for its 60-tick
        // cycle.
        browsing = true;
        LeLog.d(LOG_TAG, "browse isAuthSuccess:" + authSuccess);
        // Retries auth with the Session credentials and resetRelation false, so success here
        // activates the browser manager but does not start the relation handler.
        if (!authSuccess) {
            LeLog.i(LOG_TAG, "retry initAuth");
            initAuth(Session.getInstance().appKey, Session.getInstance().appSecret, Session.getInstance().appVersion, false);
        }
        if (browserManager != null) {
            browserManager.startBrowse(browserType);
        } else {
            LeLog.w(LOG_TAG, "browse BrowserManager is null");
        }
    }

    @Override
    public void deleteRemoteServiceInfo(LelinkServiceInfo... serviceInfos) {
        if (browserManager != null) {
            browserManager.saveServiceInfos(serviceInfos);
        }
    }

    @Override
    public List<LelinkServiceInfo> getLelinkServiceInfos() {
        // Returns null, not an empty list, once the browser manager has been released.
        if (browserManager == null) {
            return null;
        }
        return browserManager.getOnlineServices();
    }

    @Override
    public Object getOption(int key, Object... values) {
        // Only logs the option name; every key yields null.
        LeLog.i(LOG_TAG, "getOption option: " + BrowseOptionNames.getName(key));
        return null;
    }

    @Override
    public void onBrowseListGone() {
        if (browserManager != null) {
            browserManager.reportBrowseResult();
        }
    }

    @Override
    public void onPushButtonClick() {
        SourceDataReport.getInstance().onPushButtonClick(SourceDataReport.getInstance().getSessionId(), Session.getInstance().appVersion);
    }

    @Override
    public Object performAction(int key, Object... values) {
        // Only ACTION_DELETE_LOCAL is handled and returns an Integer 1 or 0; any other key gives
        // null.
        if (key == BrowseOptionNames.ACTION_DELETE_LOCAL) {
            return deleteLocalServiceInfo(values);
        }
        return null;
    }

    @Override
    public void release() {
        LeLog.d(LOG_TAG, "release");
        if (browserManager != null) {
            browserManager.stopSessions();
            browserManager = null;
        }
        if (interactHandler != null) {
            interactHandler.release();
        }
        releaseRelationHandler();
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        SourceDataReport.getInstance().logout();
    }

    @Override
    public void removeLocalServiceInfo(LelinkServiceInfo serviceInfo) {
        // The result code is dropped, so an invalid info is ignored apart from the warning log.
        deleteLocalServiceInfo(new Object[]{serviceInfo});
    }

    @Override
    public void setDebug(boolean enableTrace) {
        if (enableTrace) {
            LeLog.enableAllTrace();
        } else {
            LeLog.enableTrace(true);
        }
    }

    @Override
    public void setLelinkSetting(LelinkSetting setting) {
        // Validates first, then initialises; the browser manager is rebuilt only while
        // OPTION_RELEASE has not been applied.
        checkSetting(setting);
        initSdk(setting);
        if (!released) {
            ensureBrowserManager();
        }
    }

    @Override
    public void setOnBrowseListener(IBrowseListener listener) {
        // Has no effect once the browser manager is null after release.
        if (browserManager != null) {
            browserManager.setBrowseListener(listener);
        }
    }

    @Override
    public Object setOption(int key, Object... values) {
        LeLog.i(LOG_TAG, "setOption option: " + BrowseOptionNames.getName(key));
        Object result = null;
        if (values == null || values.length <= 0) {
            LeLog.w(LOG_TAG, "setOption invalid values");
            return 0;
        }
        switch (key) {
            case BrowseOptionNames.OPTION_AUTH_LISTENER:
                result = setAuthListenerOption(values);
                break;
            case BrowseOptionNames.OPTION_INTERACTIVE_AD:
                result = setInteractListener(values);
                break;
            case BrowseOptionNames.OPTION_FILTER_501:
                result = setFilter501Version(values);
                break;
            case BrowseOptionNames.OPTION_RELEASE:
                // Setting released first makes any browse or relation-handler creation that runs
                // afterwards return early.
                released = true;
                if (browserManager != null) {
                    browserManager.stopSessions();
                    browserManager = null;
                }
                if (interactHandler != null) {
                    interactHandler.release();
                }
                releaseRelationHandler();
                if (networkReceiver != null) {
                    context.unregisterReceiver(networkReceiver);
                    networkReceiver = null;
                }
                break;
        }
        return result;
    }

    @Override
    public void stopBrowse() {
        browsing = false;
        if (browserManager != null) {
            browserManager.stopBrowse();
        }
    }

    /**
     * Reacts to Wi-Fi, connectivity and minute-tick broadcasts for the manager, which it reaches
     * through a weak reference so the registered receiver does not keep the manager reachable.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver {

        private WeakReference<LelinkServiceManagerImpl> implRef;
        /**
         * Set on a qualifying Wi-Fi connect; a Wi-Fi disconnect is acted on only after one has
         * been recorded.
         */
        private boolean wifiConnected;
        /**
         * Shared by the Wi-Fi and mobile paths: the first qualifying event of either kind after
         * registration may still retry auth, but returns before any enable or disable call.
         */
        private boolean firstChange = true;
        private int tickCount = 0;

        public NetworkChangeReceiver(LelinkServiceManagerImpl impl) {
            implRef = new WeakReference<>(impl);
        }

        /**
         * Does nothing once auth has succeeded; otherwise queues a retry with resetRelation false
         * that reads the Session credentials when it runs, not when it is queued.
         */
        private void reinitAuth(LelinkServiceManagerImpl impl) {
            if (!impl.authSuccess) {
                LeLog.d(LOG_TAG, "reInitAuth run");
                impl.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LeLog.d(LOG_TAG, "reInitAuth run");
                        String appKey = Session.getInstance().appKey;
                        String appSecret = Session.getInstance().appSecret;
                        String appVersion = Session.getInstance().appVersion;
                        impl.initAuth(appKey, appSecret, appVersion, false);
                    }
                }, 500);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LeLog.d(LOG_TAG, "action -- > " + intent.getAction());
            if (implRef == null) {
                LeLog.d(LOG_TAG, "NetworkAndTimeChangeReceiver LelinkServiceManagerImpl reference is null");
                return;
            }
            if (implRef.get() == null) {
                LeLog.d(LOG_TAG, "NetworkAndTimeChangeReceiver LelinkServiceManagerImpl is null");
                return;
            }
            LelinkServiceManagerImpl impl = implRef.get();
            String action = intent.getAction();
            if ("android.net.wifi.STATE_CHANGE".equalsIgnoreCase(action)) {
                // The network info and BSSID are read from the broadcast extras; a broadcast
                // without network info is ignored.
                NetworkInfo net = intent.getParcelableExtra("networkInfo");
                String bssid = intent.getStringExtra("bssid");
                if (net != null) {
                    boolean connected = net.isConnected();
                    NetworkInfo.State wifiState = net.getState();
                    if (wifiState == NetworkInfo.State.CONNECTED) {
                        // Both a non-empty BSSID and isConnected are required. Auth is retried and
                        // the relation handler created only after the first auth callback and
                        // while auth is failing.
                        if (!TextUtils.isEmpty(bssid) && connected) {
                            wifiConnected = true;
                            LeLog.d(LOG_TAG, "isFirstBoot:" + impl.firstBoot);
                            if (!impl.firstBoot) {
                                if (!impl.authSuccess) {
                                    reinitAuth(impl);
                                    impl.initRelationHandler();
                                }
                            }
                            if (firstChange) {
                                LeLog.d(LOG_TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                                firstChange = false;
                                return;
                            }
                            LeLog.d(LOG_TAG, "wifi connected");

                            if (impl.browserManager != null) {
                                impl.browserManager.onWifiEnabled();
                            }
                            // Stores the IM server as current millis, an at sign, then the server
                            // name, committed synchronously on the receiver's thread; nothing is
                            // written while the server is empty.
                            if (impl.context != null && !TextUtils.isEmpty(CloudAPI.sImServer)) {
                                PreferenceManager
                                        .getDefaultSharedPreferences(impl.context)
                                        .edit()
                                        .putString("ImServer", System.currentTimeMillis() + "@" + CloudAPI.sImServer)
                                        .commit();
                            }
                        }
                    } else if (wifiState == NetworkInfo.State.DISCONNECTED) {
                        if (wifiConnected) {
                            // A disconnect needs an empty BSSID and no connection. Releasing the
                            // relation handler here is undone by a later reconnect while auth is
                            // failing, or by the minute tick once an IMEI is readable.
                            if (TextUtils.isEmpty(bssid) && !connected) {
                                wifiConnected = false;
                                if (firstChange) {
                                    LeLog.d(LOG_TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                                    firstChange = false;
                                    return;
                                }
                                LeLog.i(LOG_TAG, "wifi disconnected");
                                if (impl.browserManager != null) {
                                    impl.browserManager.onWifiDisabled();
                                }
                                impl.releaseRelationHandler();

                            }
                        }
                    }
                }
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(action)) {
                NetworkUtil.NetworkType type = NetworkUtil.getNetworkType(context);
                LeLog.i(LOG_TAG, "networkType:" + type);
                NetworkInfo net = intent.getParcelableExtra("networkInfo");
                if (net != null) {
                    int netType = net.getType();
                    // 0 为移动网络
                    if (netType == 0) {
                        // Mobile connected and available follows the same auth retry and
                        // first-event rule as Wi-Fi before reporting mobile as enabled.
                        if (NetworkInfo.State.CONNECTED == net.getState() && net.isAvailable()) {
                            if (!impl.firstBoot) {
                                if (!impl.authSuccess) {
                                    reinitAuth(impl);
                                    impl.initRelationHandler();
                                }
                            }
                            if (firstChange) {
                                LeLog.d(LOG_TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                                firstChange = false;
                                return;
                            }
                            LeLog.i(LOG_TAG, "mobile is open");
                            if (impl.browserManager != null) {
                                impl.browserManager.onMobileEnabled();
                            }
                            if (impl.context != null && !TextUtils.isEmpty(CloudAPI.sImServer)) {
                                PreferenceManager
                                        .getDefaultSharedPreferences(impl.context)
                                        .edit()
                                        .putString("ImServer", System.currentTimeMillis() + "@" + CloudAPI.sImServer)
                                        .commit();
                            }
                        } else if (!NetworkUtil.NetworkType.NETWORK_WIFI.equals(type)) {
                            if (firstChange) {
                                LeLog.d(LOG_TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                                firstChange = false;
                                return;
                            }
                            LeLog.i(LOG_TAG, "mobile is close");
                            if (impl.browserManager != null) {
                                impl.browserManager.onMobileDisabled();
                            }
                        }
                    }
                }
            } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                // Each minute, if no relation handler exists and an IMEI is now readable, one is
                // created and started; failures are only logged, so the next tick tries again.
                if (impl.relationHandler == null) {
                    try {
                        String imei = DeviceUtil.getIMEI(impl.context);
                        if (!TextUtils.isEmpty(imei)) {
                            impl.initRelationHandler();
                            impl.relationHandler.start();
                        }
                    } catch (Exception e) {
                        LeLog.w(LOG_TAG, e);
                    }
                }
                // Relation is reported on tick 0, on every 60th tick after it (ticks 0, 60, 120
                // and so on, about hourly at one tick per minute), and on the first tick after a
                // browse call, which also clears browsing.
                if (impl.browsing || (tickCount % 60 == 0)) {
                    impl.browsing = false;
                    impl.browserManager.reportRelation();
                }
                tickCount++;
            }
        }
    }

    /**
     * Holds the manager weakly; each onReport frees the relation handler, and nothing happens once
     * the manager has been collected.
     */
    private static class RelationReportListener implements RelationHandler.RelationReportCallback {

        private WeakReference<LelinkServiceManagerImpl> implRef;

        RelationReportListener(LelinkServiceManagerImpl impl) {
            implRef = new WeakReference<>(impl);
        }

        @Override
        public void onReport() {
            if (implRef == null) {
                return;
            }
            LelinkServiceManagerImpl impl = implRef.get();
            if (impl == null) {
                return;
            }
            impl.releaseRelationHandler();
        }
    }

}
