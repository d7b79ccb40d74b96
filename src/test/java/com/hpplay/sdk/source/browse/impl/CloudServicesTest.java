/*
 * Drives LelinkServiceManagerImpl against a local cloud started by CloudFixture and checks what
 * reaches it. It covers the reports recorded in cloud.services.reports, pin-code lookups, ad
 * requests and the results of the numeric setOption keys. Each test gets a fresh manager, built in
 * setUp only after the cloud is running and the phone-state permission and device id are in place.
 * tearDown releases the manager before stopping the cloud. Reports arrive asynchronously, so tests
 * poll with Await.until and then read fields through the report helper.
 */
package com.hpplay.sdk.source.browse.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.CloudFixture;
import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.standin.cloud.CloudOptions;
import com.hpplay.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Set-up behind the licence gate, data reports, pin codes and the setOption keys, against the cloud
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    /**
     * Recreated for every test; its pinCodes option is filled before start so the lookup test has
     * exactly one known code.
     */
    private CloudStandIn cloud;
    private LelinkServiceManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        CloudOptions options = new CloudOptions();
        // Maps pin 246810 to a comma-separated name, IP and uid; the pin-code test expects the
        // name and uid back in the LelinkServiceInfo.
        options.pinCodes.put("246810", "Bedroom TV,127.0.0.1,uid-pin-1");
        cloud = CloudFixture.start(options);
        Application app = RuntimeEnvironment.getApplication();
        // A readable IMEI: reports go out at once instead of 30 s later.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
        // Created last, so the granted permission and the device id set above are already in place
        // when the manager is constructed.
        manager = new LelinkServiceManagerImpl(app);
    }

    @After
    public void tearDown() {
        // Reverse of setUp: the manager is released while the cloud it talks to is still running.
        manager.release();
        cloud.stop();
    }

    /**
     * Same key, secret and version in every test; the login and push reports are checked for
     * app-key-1 and 9.8.7.
     */
    private LelinkSetting setting() {
        LelinkSetting setting = new LelinkSetting("app-key-1", "app-secret-1");
        setting.setAppVersion("9.8.7");
        return setting;
    }

    /**
     * Returns the first recorded report whose et field equals event and, when key is non-null,
     * whose key field equals value. Returns null while nothing matches, which is what the Await
     * conditions poll on. With key null, value is never read; value must be non-null whenever key
     * is.
     */
    private Map<String, String> report(String event, String key, String value) {
        for (Map<String, String> report : cloud.services.reports) {
            if (event.equals(report.get("et")) && (key == null || value.equals(report.get(key)))) {
                return report;
            }
        }
        return null;
    }

    @Test
    public void refusedAuthFailsAndBrowsingStaysLocked() {
        // Atomic counters because the listener is called asynchronously while the test thread
        // polls them.
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger succeeded = new AtomicInteger();
        // Key 65540 accepts an AuthListener with 1; the listener then receives the outcome of the
        // auth that setLelinkSetting starts.
        assertEquals(1, manager.setOption(65540, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                succeeded.incrementAndGet();
            }

            @Override
            public void onAuthFailed() {
                failed.incrementAndGet();
            }
        }));
        manager.setLelinkSetting(setting());
        // The licence server refuses, so one failure arrives and neither tid nor token is stored
        // in the Session.
        Await.until(() -> failed.get() == 1, 10000);
        assertEquals(0, succeeded.get());
        assertNull(Session.getInstance().tid);
        assertNull(Session.getInstance().token);

        List<Integer> codes = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        manager.setOnBrowseListener((code, list) -> {
            codes.add(code);
            sizes.add(list.size());
        });
        // Before auth succeeds, browse answers synchronously, exactly once, with code -1 and an
        // empty list.
        manager.browse(0);
        assertEquals(Arrays.asList(-1), codes);
        assertEquals(Arrays.asList(0), sizes);
        // browse retried auth; the licence server refuses again.
        Await.until(() -> failed.get() == 2, 10000);
        assertEquals(0, succeeded.get());
    }

    @Test
    public void reportsReachTheSinkWithTheirFields() {
        manager.setLelinkSetting(setting());
        manager.onPushButtonClick();
        manager.onBrowseListGone();
        // Waits for the login report and for behavior reports 608 and 609, which the assertions
        // below pair with onPushButtonClick and onBrowseListGone; their order in the list is not
        // relied on.
        Await.until(() -> report("login", null, null) != null && report("behavior", "code", "608") != null
                && report("behavior", "code", "609") != null, 10000);
        Map<String, String> login = report("login", null, null);
        assertEquals("9.8.7", login.get("version"));
        assertEquals("app-key-1", login.get("appid"));
        assertEquals(Session.getInstance().getUID64(), login.get("uid"));
        Map<String, String> push = report("behavior", "code", "608");
        // buttonName holds the app version from setting(), 9.8.7, as this push report is built.
        assertEquals("9.8.7", push.get("buttonName"));
        assertEquals("1", push.get("playId"));
        assertFalse(push.get("screenId").isEmpty());
        // No receiver online: browse result "2".
        assertEquals("2", report("behavior", "code", "609").get("playId"));
    }

    @Test
    public void adShowAndCloseReachTheSink() {
        manager.setLelinkSetting(setting());
        LelinkPlayer player = new LelinkPlayer(RuntimeEnvironment.getApplication());
        // Creative id 42 with an image URL on the local cloud and proof id proof-42; the show
        // report must echo both ids.
        AdInfo ad = new AdInfo(42, cloud.root() + "/ad/42.jpg", 15, "proof-42");
        // Show and close for the same ad with 3 as the calling value; the two reports are told
        // apart by sequence 0 and 1.
        player.onAdShow(ad, 3);
        player.onAdClosed(ad, 3, 12);
        Await.until(() -> report("ad_event", "sequence", "0") != null && report("ad_event", "sequence", "1") != null, 10000);
        Map<String, String> shown = report("ad_event", "sequence", "0");
        assertEquals("3", shown.get("callingPpi"));
        assertEquals("42", shown.get("creativeId"));
        assertEquals("proof-42", shown.get("proofId"));
        Map<String, String> closed = report("ad_event", "sequence", "1");
        // duration echoes the 12 passed to onAdClosed, and closedId is 1.
        assertEquals("12", closed.get("duration"));
        assertEquals("1", closed.get("closedId"));
        player.release();
    }

    /**
     * Broadcasts a Wi-Fi state change carrying a NetworkInfo in the requested state, adding a
     * bssid only on connect. It then idles the main looper so registered receivers have handled
     * the broadcast before the call returns.
     */
    private static void sendWifi(Application app, boolean connected) {
        Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
        intent.putExtra("networkInfo", ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        if (connected) {
            intent.putExtra("bssid", "02:00:00:00:00:01");
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void minuteTickSendsTheRelationReport() {
        Application app = RuntimeEnvironment.getApplication();
        manager.setLelinkSetting(setting());
        // Waiting for login makes sure set-up has run before the Wi-Fi events are sent.
        Await.until(() -> report("login", null, null) != null, 10000);
        // The handler built at set-up waits for an auth success the licence server never gives;
        // losing Wi-Fi releases it, and the next minute tick builds and starts a new one.
        sendWifi(app, true);
        sendWifi(app, false);
        // No relation report exists before the tick, so the one awaited below is caused by
        // ACTION_TIME_TICK.
        assertNull(report("relation", null, null));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Await.until(() -> report("relation", null, null) != null, 10000);
        Map<String, String> relation = report("relation", null, null);
        // Both fields parse as doubles: loginTime must be positive and durationTime non-negative.
        assertTrue(Double.parseDouble(relation.get("loginTime")) > 0);
        assertTrue(Double.parseDouble(relation.get("durationTime")) >= 0);
    }

    @Test
    public void pinCodeGivesItsReceiverAndUnknownCodeFails() {
        manager.setLelinkSetting(setting());
        AtomicReference<Object[]> known = new AtomicReference<>();
        AtomicReference<Object[]> unknown = new AtomicReference<>();
        // Two lookups run at once: 246810 is seeded in the cloud and 135790 is not.
        manager.addPinCodeServiceInfo("246810", (code, info) -> known.set(new Object[]{code, info}));
        manager.addPinCodeServiceInfo("135790", (code, info) -> unknown.set(new Object[]{code, info}));
        Await.until(() -> known.get() != null && unknown.get() != null, 10000);
        // A known code answers 1 with an IM-typed LelinkServiceInfo built from the seeded name and
        // uid; an unknown code answers 0 with null.
        assertEquals(1, known.get()[0]);
        LelinkServiceInfo info = (LelinkServiceInfo) known.get()[1];
        assertEquals("uid-pin-1", info.getUid());
        assertEquals("Bedroom TV", info.getName());
        assertEquals("IM", info.getTypes());
        assertEquals(0, unknown.get()[0]);
        assertNull(unknown.get()[1]);
    }

    @Test
    public void optionKeys() {
        manager.setLelinkSetting(setting());
        // Key 65541 returns 0 with no value or with a non-boolean value, and 1 with true, which
        // sets Session.isFilter501Version.
        assertEquals(0, manager.setOption(65541));
        assertEquals(0, manager.setOption(65541, "yes"));
        assertEquals(1, manager.setOption(65541, true));
        assertTrue(Session.getInstance().isFilter501Version);
        // 65540 returns 0 for any value that is not an AuthListener.
        assertEquals(0, manager.setOption(65540, "not a listener"));

        AtomicReference<Object[]> ads = new AtomicReference<>();
        // 65539 with a listener but no id list returns 0. With a listener and two ids it returns
        // 1, then calls the listener with the option and a list of two AdInfo.
        assertEquals(0, manager.setOption(65539, (com.hpplay.sdk.source.browse.api.IAPICallbackListener) (option, result) -> { }));
        assertEquals(1, manager.setOption(65539, (com.hpplay.sdk.source.browse.api.IAPICallbackListener)
                (option, result) -> ads.set(new Object[]{option, result}), Arrays.asList("3", "7")));
        Await.until(() -> ads.get() != null, 10000);
        assertEquals(65539, ads.get()[0]);
        List<?> list = (List<?>) ads.get()[1];
        assertEquals(2, list.size());
        AdInfo ad = (AdInfo) list.get(0);
        // Ad URLs point at the local cloud, and each requested id produces an ad_request report
        // keyed by addingPpi; the report for 3 carries the first ad's creative id.
        assertTrue(ad.getUrl().startsWith(cloud.root()));
        Await.until(() -> report("ad_request", "addingPpi", "7") != null, 10000);
        assertEquals(String.valueOf(ad.getCreativeId()), report("ad_request", "addingPpi", "3").get("creativeId"));

        // 65543 releases: browsing no longer reports anything.
        assertNull(manager.setOption(65543, true));
        List<Integer> codes = new ArrayList<>();
        manager.setOnBrowseListener((code, l) -> codes.add(code));
        manager.browse(0);
        assertTrue(codes.isEmpty());
    }
}
