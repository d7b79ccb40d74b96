/*
 * Exercises the browse side of LelinkServiceManagerImpl. It covers DNS-SD discovery of a receiver,
 * merging Lelink, DLNA and cloud sightings into one entry, QR text parsing, and the Wi-Fi
 * broadcasts that drop and rebuild browse sessions. One receiver is started for the whole class
 * and reused, while each test builds a fresh manager. Tests reach its BrowserManager, and through
 * that the serviceListener, syncListener and sessions fields, by reflection. Some tests feed
 * BrowserInfo objects straight into serviceListener to test merging without a network; others
 * activate browsing and wait for the receiver to appear.
 */
package com.hpplay.sdk.source.browse.impl;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.SparseArray;

import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;
import com.hpplay.sdk.source.browse.sync.SyncService;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.standin.receiver.DnsSdAdvertiser;
import com.hpplay.standin.receiver.ReceiverOptions;
import com.hpplay.standin.receiver.ReceiverStandIn;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lelink discovery (DNS-SD) against the receiver stand-in, the merged browse list, QR codes and
 * the Wi-Fi broadcasts. Browsing starts behind the licence gate: the test activates BrowserManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LelinkBrowseTest {
    private static final String UID = "50001";
    private static final String NAME = "C Browse TV";
    /**
     * Static so it outlives each test instance; setUp starts it on first use and stopReceiver
     * stops and clears it after the last test.
     */
    private static ReceiverStandIn receiver;

    private Context context;
    private LelinkServiceManagerImpl manager;
    private BrowserManager browserManager;
    private final Results results = new Results();

    /**
     * Keeps only the last callback. code starts at Integer.MIN_VALUE so that no call can be told
     * apart from any real result. list is written before code, so a reader that sees the new code
     * also sees the list that came with it.
     */
    static class Results implements IBrowseListener {
        volatile int code = Integer.MIN_VALUE;
        volatile List<LelinkServiceInfo> list = new ArrayList<>();

        @Override
        public void onBrowse(int resultCode, List<LelinkServiceInfo> services) {
            list = new ArrayList<>(services);
            code = resultCode;
        }

        LelinkServiceInfo find(String uid) {
            for (LelinkServiceInfo info : list) {
                if (uid.equals(info.getUid())) {
                    return info;
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (receiver == null) {
            ReceiverOptions options = new ReceiverOptions();
            options.name = NAME;
            options.uid = UID;
            options.vv = "2";
            receiver = new ReceiverStandIn(options);
            receiver.lelink.start();
            receiver.dnsSd.start();
        }
        context = RuntimeEnvironment.getApplication();
        manager = new LelinkServiceManagerImpl(context);
        browserManager = (BrowserManager) field(manager, "browserManager");
        manager.setOnBrowseListener(results);
    }

    @AfterClass
    public static void stopReceiver() {
        if (receiver != null) {
            receiver.dnsSd.stop();
            receiver.lelink.stop();
            receiver = null;
        }
    }

    /**
     * Looks the field up only on the owner's own class, not on its superclasses, and opens it for
     * reading.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private void awaitReceiver() {
        // Waits up to 20 s for a successful result, code 1, that includes the receiver's uid.
        Await.until(() -> results.code == 1 && results.find(UID) != null, 20000);
    }

    @Test
    public void browseFindsReceiverWithItsPortsAndStopEmptiesTheList() {
        browserManager.activate();
        browserManager.startBrowse(1);
        awaitReceiver();

        LelinkServiceInfo info = results.find(UID);
        assertEquals(NAME, info.getName());
        assertEquals("127.0.0.1", info.getIp());
        assertTrue(info.isOnLine());
        BrowserInfo lelink = info.getBrowserInfos().get(1);
        assertNotNull(lelink);
        String port = String.valueOf(receiver.lelink.getPort());
        // The receiver advertises one port, which appears as the entry's port and under airplay,
        // lelinkport and remote.
        assertEquals(receiver.lelink.getPort(), lelink.getPort());
        assertEquals(port, lelink.getExtras().get("airplay"));
        assertEquals(port, lelink.getExtras().get("lelinkport"));
        assertEquals(port, lelink.getExtras().get("remote"));
        assertEquals("2", lelink.getExtras().get("vv"));
        assertTrue(manager.getLelinkServiceInfos().contains(info));

        // The receiver's QR text names the entry already online.
        AtomicReference<LelinkServiceInfo> qr = new AtomicReference<>();
        manager.addQRServiceInfo(DnsSdAdvertiser.qrText(receiver), (code, result) -> qr.set(result));
        // The QR lookup must return the very object already in the browse list, not a new one.
        assertSame(info, qr.get());

        // stopBrowse still reports code 1, but with an empty list, and also empties
        // getLelinkServiceInfos.
        manager.stopBrowse();
        assertEquals(1, results.code);
        assertTrue(results.list.isEmpty());
        assertTrue(manager.getLelinkServiceInfos().isEmpty());
    }

    @Test
    public void receiverSeenOverLelinkDlnaAndTheCloudIsOneEntry() throws Exception {
        // Calling serviceListener directly feeds sightings into the merge without any discovery
        // running.
        BrowseServiceListener events = (BrowseServiceListener) field(browserManager, "serviceListener");
        BrowserInfo cloud = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_IM);
        cloud.setName("Den TV");
        cloud.setUid("777");
        BrowserInfo lelink = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_LELINK);
        lelink.setName("Den TV");
        lelink.setIp("127.0.0.1");
        lelink.setUid("777");
        lelink.getExtras().put("u", "777");
        BrowserInfo dlna = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_DLNA);
        dlna.setName("Den TV");
        dlna.setIp("127.0.0.1");
        dlna.getExtras().put("manufacturer", "StandIn");
        BrowserInfo other = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_DLNA);
        other.setName("Attic TV");
        other.setIp("127.0.0.1");

        // The cloud entry has a uid and no IP, the DLNA sighting an IP and no uid: only the
        // Lelink sighting, which has both, ties them together.
        events.serviceAdded(cloud);
        events.serviceAdded(dlna);
        events.serviceAdded(lelink);
        events.serviceAdded(other);
        // The Lelink sighting is fed a second time; it must not add an entry, so the list stays at
        // two.
        events.serviceAdded(lelink);

        assertEquals(2, results.list.size());
        // Sorted by name: Attic before Den.
        assertEquals("Attic TV", results.list.get(0).getName());
        LelinkServiceInfo den = results.list.get(1);
        assertEquals("777", den.getUid());
        // Types come out as Lelink, DLNA, IM even though the cloud sighting arrived first.
        assertEquals("Lelink,DLNA,IM", den.getTypes());
        assertEquals("127.0.0.1", den.getIp());
    }

    @Test
    public void removedServiceLeavesTheList() throws Exception {
        BrowseServiceListener events = (BrowseServiceListener) field(browserManager, "serviceListener");
        BrowserInfo den = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_DLNA);
        den.setName("Den TV");
        den.setIp("127.0.0.1");
        BrowserInfo attic = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_DLNA);
        attic.setName("Attic TV");
        attic.setIp("127.0.0.1");
        events.serviceAdded(den);
        events.serviceAdded(attic);
        assertEquals(2, results.list.size());

        // Removing Den's sighting drops only Den, and the listener is called again with the
        // shorter list.
        events.serviceRemoved(den);
        assertEquals(1, results.list.size());
        assertEquals("Attic TV", results.list.get(0).getName());
    }

    @Test
    public void cloudDeviceFromSyncIsListedThroughTheImSession() throws Exception {
        browserManager.activate();
        browserManager.startBrowse(4);
        // The sync callback is called with 1 and a single synced device, as a cloud sync would
        // deliver it.
        SyncService.SyncCallback sync = (SyncService.SyncCallback) field(browserManager, "syncListener");
        LelinkServiceInfo cloud = new LelinkServiceInfo();
        cloud.updateBySyncJSONObject(new JSONObject("{\"u\":\"888\",\"name\":\"Cloud TV\"}"));

        sync.onSync(1, Collections.singletonList(cloud));

        // The device is listed asynchronously through the type 4 session started above. It is
        // typed IM, with its uid in the type 4 extras.
        Await.until(() -> results.find("888") != null, 5000);
        LelinkServiceInfo listed = results.find("888");
        assertEquals("IM", listed.getTypes());
        assertEquals("888", listed.getBrowserInfos().get(4).getExtras().get("u"));
        manager.stopBrowse();
    }

    @Test
    public void qrTextGivesServiceInfoAndGarbageGivesZero() {
        AtomicReference<Integer> code = new AtomicReference<>();
        AtomicReference<LelinkServiceInfo> result = new AtomicReference<>();
        manager.addQRServiceInfo(DnsSdAdvertiser.qrText(receiver), (c, info) -> {
            code.set(c);
            result.set(info);
        });
        // The callback has already run when addQRServiceInfo returns, so the result is read
        // straight away.
        assertEquals(Integer.valueOf(1), code.get());
        LelinkServiceInfo info = result.get();
        assertEquals(UID, info.getUid());
        assertEquals(NAME, info.getName());
        BrowserInfo lelink = info.getBrowserInfos().get(1);
        assertEquals(String.valueOf(receiver.lelink.getPort()), lelink.getExtras().get("lelinkport"));
        assertEquals("2", lelink.getExtras().get("vv"));

        // Text that is not a receiver QR answers 0 with a null info.
        manager.addQRServiceInfo("https://example.invalid/not-a-receiver", (c, parsed) -> {
            code.set(c);
            result.set(parsed);
        });
        assertEquals(Integer.valueOf(0), code.get());
        assertNull(result.get());
        try {
            // Empty text throws IllegalArgumentException instead of calling back.
            manager.addQRServiceInfo("", (c, parsed) -> code.set(c));
            fail("empty QR text must throw");
        } catch (IllegalArgumentException expected) {
            // the manager refuses empty text before parsing
        }
    }

    /**
     * Builds a Wi-Fi state-change intent with a NetworkInfo, adding a bssid only when connected.
     * It then idles the main looper so the manager's receiver has handled the intent before the
     * call returns.
     */
    private void sendWifi(boolean connected) {
        NetworkInfo net = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
        intent.putExtra("networkInfo", net);
        if (connected) {
            intent.putExtra("bssid", "02:00:00:00:00:01");
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void releaseStopsBrowsingAndUnregistersTheNetworkReceiver() throws Exception {
        SparseArray<?> sessions = (SparseArray<?>) field(browserManager, "sessions");
        Intent wifi = new Intent("android.net.wifi.STATE_CHANGE");
        // The manager registers its Wi-Fi receiver when it is constructed, before any browsing.
        assertTrue(shadowOf((Application) context).hasReceiverForIntent(wifi));
        browserManager.activate();
        browserManager.startBrowse(1);
        awaitReceiver();

        // release clears every session, empties the list and unregisters both the Wi-Fi and the
        // minute-tick receivers.
        manager.release();
        assertEquals(0, sessions.size());
        assertTrue(results.list.isEmpty());
        assertFalse(shadowOf((Application) context).hasReceiverForIntent(wifi));
        assertFalse(shadowOf((Application) context).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
    }

    @Test
    public void wifiDisableDropsAndEnableRebuildsTheSessions() throws Exception {
        SparseArray<?> sessions = (SparseArray<?>) field(browserManager, "sessions");
        sendWifi(true); // the first network event only arms the receiver
        browserManager.activate();
        browserManager.startBrowse(1);
        awaitReceiver();

        sendWifi(false);
        // Losing Wi-Fi removes every session and reports code 1 with an empty list.
        assertEquals(0, sessions.size());
        assertEquals(1, results.code);
        assertTrue(results.list.isEmpty());

        sendWifi(true);
        // Reconnecting rebuilds two sessions, and discovery finds the receiver again.
        assertEquals(2, sessions.size());
        awaitReceiver();
        manager.stopBrowse();
    }
}
