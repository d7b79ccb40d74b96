/*
 * Checks that a receiver the player connects to is written both to the local SQLite history and to
 * the cloud device list kept under the session uid. It also checks that the cloud entry and the
 * history entry are removed independently. The first test goes through the manager, a QR lookup
 * and a LelinkPlayer. The second drives RemoteDeviceRepository directly to show that a sync
 * reading back an empty cloud list empties its local copy. Every step is asynchronous, so each one
 * polls with Await.until.
 */
package com.hpplay.sdk.source.browse.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.CloudFixture;
import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.devicemgr.repository.RemoteDeviceRepository;
import com.hpplay.standin.cloud.CloudOptions;
import com.hpplay.standin.cloud.CloudStandIn;
import com.hpplay.standin.receiver.DnsSdAdvertiser;
import com.hpplay.standin.receiver.ReceiverOptions;
import com.hpplay.standin.receiver.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A receiver connected with a uid lands in the local history and in the cloud list;
 * deleteRemoteServiceInfo removes it from the cloud list and removeLocalServiceInfo from the history.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {
    private static final String UID = "uid-history-1";
    private CloudStandIn cloud;
    private ReceiverStandIn receiver;
    private LelinkServiceManagerImpl manager;
    private LelinkPlayer player;
    /**
     * Replaced as a whole by the browse listener, so listedFromCloud always iterates a complete
     * snapshot.
     */
    private final AtomicReference<List<LelinkServiceInfo>> browsed = new AtomicReference<>(new ArrayList<>());

    @After
    public void tearDown() {
        // player is assigned after manager and receiver, so a non-null player means both exist;
        // the cloud is stopped in either case.
        if (player != null) {
            player.release();
            manager.release();
            receiver.lelink.stop();
        }
        cloud.stop();
    }

    /** The name the local history keeps for uid; null while it has none (or no table yet). */
    private String historyName(Application app, String uid) {
        // Returns null before the database file exists, since opening a missing file read-only
        // would fail.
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

    /** Whether the browse list holds uid as read back from the cloud list. */
    private boolean listedFromCloud(String uid) {
        for (LelinkServiceInfo info : browsed.get()) {
            // Only entries holding an IM browser info count; a purely local sighting of the same
            // uid does not.
            if (uid.equals(info.getUid()) && info.getBrowserInfos().containsKey(BrowserInfo.TYPE_IM)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectedReceiverIsKeptLocallyAndInTheCloudUntilDeleted() throws Exception {
        cloud = CloudFixture.start(new CloudOptions());
        ReceiverOptions options = new ReceiverOptions();
        options.name = "Study TV";
        options.uid = UID;
        receiver = new ReceiverStandIn(options);
        receiver.lelink.start();
        Application app = RuntimeEnvironment.getApplication();
        manager = new LelinkServiceManagerImpl(app);
        manager.setLelinkSetting(new LelinkSetting("app-key-2", "app-secret-2"));
        // Auth always refuses, so the test activates browsing itself.
        Field field = LelinkServiceManagerImpl.class.getDeclaredField("browserManager");
        field.setAccessible(true);
        ((BrowserManager) field.get(manager)).activate();
        manager.setOnBrowseListener((code, list) -> browsed.set(new ArrayList<>(list)));
        manager.browse(0);

        AtomicReference<LelinkServiceInfo> info = new AtomicReference<>();
        // info is read straight after this call, so this relies on addQRServiceInfo answering
        // synchronously for a reachable receiver.
        manager.addQRServiceInfo(DnsSdAdvertiser.qrText(receiver), (code, result) -> info.set(result));
        player = new LelinkPlayer(app);
        player.connect(info.get());

        String uid = Session.getInstance().getUID64();
        // Both stores key the device by the receiver's uid; the cloud list itself is looked up
        // under the session's own uid.
        Await.until(() -> "Study TV".equals(historyName(app, UID))
                && "Study TV".equals(cloud.services.devicesOf(uid).get(UID)), 10000);

        // A delete goes out once the cloud list read back after the add holds the receiver.
        Await.until(() -> listedFromCloud(UID), 10000);
        manager.deleteRemoteServiceInfo(info.get());
        Await.until(() -> cloud.services.devicesOf(uid).isEmpty(), 10000);
        // Deleting from the cloud leaves the local history row untouched.
        assertEquals("Study TV", historyName(app, UID));

        manager.removeLocalServiceInfo(info.get());
        Await.until(() -> historyName(app, UID) == null, 10000);
    }

    @Test
    public void cloudListReadBackEmptyEmptiesTheSyncedCopy() throws Exception {
        cloud = CloudFixture.start(new CloudOptions());
        Application app = RuntimeEnvironment.getApplication();
        // No manager is built here, so the Session is initialised directly; its uid keys the cloud
        // list.
        Session.initSession(app);
        String uid = Session.getInstance().getUID64();
        RemoteDeviceRepository remote = new RemoteDeviceRepository(app);
        LelinkServiceInfo tv = new LelinkServiceInfo();
        tv.updateBySyncJSONObject(new JSONObject("{\"u\":\"uid-history-2\",\"name\":\"Hall TV\"}"));
        remote.addDevices(tv);
        Await.until(() -> cloud.services.devicesOf(uid).containsKey("uid-history-2"), 10000);
        // syncDevices reads the cloud list back into the repository's copy, so getDevices reaches
        // 1 only once the add has been stored.
        remote.syncDevices();
        Await.until(() -> remote.getDevices().size() == 1, 10000);

        remote.deleteDevices(tv);
        Await.until(() -> cloud.services.devicesOf(uid).isEmpty(), 10000);
        // After the delete, reading back an empty list must clear the copy instead of keeping the
        // stale entry.
        remote.syncDevices();
        Await.until(() -> remote.getDevices().isEmpty(), 10000);
    }
}
