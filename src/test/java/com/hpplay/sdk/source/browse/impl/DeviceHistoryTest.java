package com.hpplay.sdk.source.browse.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.CloudFixture;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.service.LelinkService;
import com.hpplay.sdk.source.service.LelinkServicePool;
import com.hpplay.standin.cloud.CloudOptions;
import com.hpplay.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A receiver connected with a uid lands in the local history and in the cloud list (J5), and
 * deleteRemoteServiceInfo removes it from the cloud list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {
    private CloudStandIn cloud;
    private LelinkServiceManagerImpl manager;

    @After
    public void tearDown() {
        manager.release();
        cloud.stop();
    }

    /** A service whose connection has just succeeded, as a link service reports it. */
    private static class ConnectedService extends LelinkService {
        ConnectedService(LelinkServiceInfo info) {
            serviceInfo = info;
        }

        void connected() {
            onConnectSuccess(1);
        }

        @Override public LelinkServiceInfo getServiceInfo() { return serviceInfo; }
        @Override public void setFailedListener(ConnectFailedListener l) { }
        @Override public BasePlayer getPlayer() { return null; }
        @Override public boolean isConnected() { return true; }
        @Override public int getType() { return 1; }
        @Override public void disconnect() { }
    }

    /** The name the local history keeps for uid; null while it has none (or no table yet). */
    private String historyName(Application app, String uid) {
        if (!app.getDatabasePath("hpplay_source_devices.db").exists()) {
            return null;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("hpplay_source_devices.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT name FROM local_device WHERE uid = ?", new String[]{uid})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            db.close();
        }
    }

    @Test
    public void connectedReceiverIsKeptLocallyAndInTheCloudUntilDeleted() throws Exception {
        cloud = CloudFixture.start(new CloudOptions());
        Application app = RuntimeEnvironment.getApplication();
        manager = new LelinkServiceManagerImpl(app);
        manager.setLelinkSetting(new LelinkSetting("app-key-2", "app-secret-2"));
        // Auth always refuses, so the test activates browsing itself.
        Field field = LelinkServiceManagerImpl.class.getDeclaredField("browserManager");
        field.setAccessible(true);
        ((BrowserManager) field.get(manager)).activate();
        manager.browse(0);

        BrowserInfo browserInfo = new BrowserInfo(0, BrowserInfo.TYPE_LELINK);
        browserInfo.setName("Study TV");
        browserInfo.setIp("127.0.0.1");
        browserInfo.setUid("uid-history-1");
        LelinkServiceInfo info = new LelinkServiceInfo(browserInfo);
        LelinkServicePool.init(app);
        ConnectedService service = new ConnectedService(info);
        AtomicReference<LelinkServiceInfo> connected = new AtomicReference<>();
        service.setConnectListener(new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo serviceInfo, int extra) {
                connected.set(serviceInfo);
            }

            @Override
            public void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra) {
            }
        });
        service.startConnect();
        service.connected();
        assertEquals(info, connected.get());

        String uid = Session.getInstance().getUID64();
        Await.until(() -> "Study TV".equals(historyName(app, "uid-history-1"))
                && "Study TV".equals(cloud.services.devicesOf(uid).get("uid-history-1")), 10000);

        // A delete goes out only once the cloud list read back after the add holds the receiver;
        // until then it is dropped, so it is repeated.
        Await.until(() -> {
            manager.deleteRemoteServiceInfo(info);
            return cloud.services.devicesOf(uid).isEmpty();
        }, 10000);
        assertTrue(cloud.services.devicesOf(uid).isEmpty());
        assertEquals("Study TV", historyName(app, "uid-history-1"));

        // performAction(4097) removes it from the local history.
        assertEquals(1, manager.performAction(4097, info));
        Await.until(() -> historyName(app, "uid-history-1") == null, 10000);
    }
}
