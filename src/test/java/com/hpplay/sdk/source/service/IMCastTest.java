/*
 * setUp starts a cloud server with CloudFixture, knowing one IM receiver under TV_UID and sharing
 * SECRET with the Session. It also builds a LelinkPlayer whose connect listener logs into events.
 * The receiver is reached only through a TYPE_IM BrowserInfo carrying its uid, so every connect
 * goes through the cloud's cast endpoints and IM relay and reports protocol 4. awaitEvent waits up
 * to 15 s for an exact entry, so the tests depend on exact event strings.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.CloudFixture;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.standin.cloud.CloudOptions;
import com.hpplay.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cloud channel (IM link, push and control, relevant info): LelinkPlayer with a receiver known only by uid, against
 * the cloud stand-in's cast endpoints and IM relay.
 */
@RunWith(RobolectricTestRunner.class)
public class IMCastTest {
    private static final String TV_UID = "20001";
    private static final String SECRET = "im-secret";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CloudStandIn cloud;
    private LelinkPlayer player;

    @Before
    public void setUp() throws Exception {
        CloudOptions options = new CloudOptions();
        // Only this uid is known to the cloud; any other uid is answered as missing.
        options.imReceivers.put(TV_UID, "Cloud TV");
        options.appSecret = SECRET;
        cloud = CloudFixture.start(options);
        Context context = RuntimeEnvironment.getApplication();
        Session.initSession(context);
        // Must equal the cloud's appSecret for the IM sign-in to be accepted; the wrong-secret
        // test overwrites it.
        Session.getInstance().appSecret = SECRET;
        player = new LelinkPlayer(context);
        player.setConnectListener(new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo info, int protocol) {
                events.add("connect " + protocol);
            }

            @Override
            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                events.add("disconnect " + what + " " + extra);
            }
        });
    }

    @After
    public void tearDown() {
        player.release();
        cloud.stop();
    }

    private static LelinkServiceInfo byUid(String uid) {
        BrowserInfo im = new BrowserInfo(0, BrowserInfo.TYPE_IM);
        im.setName("Cloud TV");
        im.setUid(uid);
        // The uid is given both as the BrowserInfo field and as the "u" extra.
        im.getExtras().put("u", uid);
        return new LelinkServiceInfo(im);
    }

    private void awaitEvent(final String event) {
        Await.until(new Await.Condition() {
            @Override
            public boolean holds() {
                return events.contains(event);
            }
        }, 15000);
    }

    @Test
    public void connectsPushesAndControlsOverTheCloud() {
        player.setPlayerListener(new Recorder());
        player.connect(byUid(TV_UID));
        awaitEvent("connect 4");

        LelinkPlayerInfo media = new LelinkPlayerInfo();
        media.setType(102);
        media.setUrl("http://127.0.0.1/movie.mp4?a=1&b=2");
        player.setDataSource(media);
        player.start();
        awaitEvent("start");
        // The cloud receiver reports a duration of 60 with an advancing position; after seekTo(40)
        // the report expected is 41.
        awaitEvent("position 60 2");
        player.seekTo(40);
        awaitEvent("position 60 41");
        player.pause();
        awaitEvent("pause");
        player.stop();
        awaitEvent("stop");
        // "start" was awaited, so its index is non-negative; if "position 60 1" were missing its
        // index would be -1 and the assertion would fail.
        assertTrue(events.toString(), events.indexOf("start") < events.indexOf("position 60 1"));
    }

    @Test
    public void relevantInfoResultReachesTheListener() {
        player.setRelevantInfoListener(new IRelevantInfoListener() {
            @Override
            public void onSendRelevantInfoResult(int option, String result) {
                events.add("relevant " + option + " " + result);
            }
        });
        // Before any connect, the listener gets the relevance error and no result.
        player.sendRelevantInfo(10000, "hello tv");
        // A null result concatenates as "null", so this entry means the relevance error arrived
        // with no result text.
        awaitEvent("relevant " + ILelinkPlayerListener.RELEVANCE_ERROR + " null");
        player.connect(byUid(TV_UID));
        awaitEvent("connect 4");
        player.sendRelevantInfo(10000, "hello tv");
        Await.until(new Await.Condition() {
            @Override
            public boolean holds() {
                // Matches on the echoed option 10000 whatever the result text is.
                return events.toString().contains("relevant 10000 ");
            }
        }, 15000);
        // The last entry is taken as the result, which holds only while nothing else is recorded
        // after it.
        String result = events.get(events.size() - 1);
        // The cloud's JSON answer must carry code 200 and echo the text it received.
        assertTrue(result, result.contains("\"code\":200") && result.contains("\"received\":\"hello tv\""));
    }

    @Test
    public void unknownUidIsRefusedWithItsCode() {
        player.connect(byUid("99999"));
        // The cloud answers 404 for a uid no receiver has: 212011, and IM is the last link to try.
        awaitEvent("disconnect 212010 212011");
        // A single event: the disconnect, with no connect reported first.
        assertEquals(1, events.size());
    }

    @Test
    public void wrongSecretKeyGetsNoImLinkAndTheConnectFails() {
        Session.getInstance().appSecret = "not-the-app-secret";
        player.connect(byUid(TV_UID));
        // The relay refuses the IM sign-in, so no connect request goes out and the answer is empty.
        awaitEvent("disconnect 212010 212011");
        // As with an unknown uid, only the disconnect is recorded.
        assertEquals(1, events.size());
    }

    @Test
    public void releasedAttemptTakesNoLaterStatus() {
        // Drives IMLinkService directly with an unknown uid so that the attempt fails, and
        // releases it before another connect runs.
        final IMLinkService service = new IMLinkService();
        service.setServiceInfo(byUid("99999"));
        service.setContext(RuntimeEnvironment.getApplication());
        service.setFailedListener(error -> events.add("failed " + error));
        service.startConnect();
        awaitEvent("failed 212011");
        service.release();
        // Another connect to the known receiver: its status message must not reach the released attempt.
        PublicCastClient.getInstance().connect(CloudAPI.sGLSBRoot + "/Connect", "phone", null, TV_UID, "rid",
                (AsyncHttpParameter parameter) -> events.add("answered"));
        awaitEvent("answered");
        // Waits up to 2 s for the released service to wrongly report connected; either way the
        // assertion then runs.
        final long end = System.currentTimeMillis() + 2000;
        Await.until(() -> service.isConnected() || System.currentTimeMillis() > end, 5000);
        assertFalse(service.isConnected());
    }

    /**
     * Records only the callbacks these tests check; seek, info, loading and volume do nothing.
     */
    private class Recorder implements ILelinkPlayerListener {
        public void onSeekComplete(int progress) {
        }

        public void onInfo(int type, int extra) {
        }

        public void onError(int type, int errcode) {
            events.add("error " + type + " " + errcode);
        }

        public void onLoading() {
        }

        public void onPause() {
            events.add("pause");
        }

        public void onStart() {
            events.add("start");
        }

        public void onStop() {
            events.add("stop");
        }

        public void onVolumeChanged(float percent) {
        }

        public void onCompletion() {
            events.add("completion");
        }

        public void onPositionUpdate(long duration, long position) {
            events.add("position " + duration + " " + position);
        }
    }
}
