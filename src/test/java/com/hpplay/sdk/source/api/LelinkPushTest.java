/*
 * Robolectric tests that drive LelinkPlayer against an in-process ReceiverStandIn on 127.0.0.1.
 * Every connect and player callback is recorded as a string in events, and the tests wait for
 * prefixes of these strings. They cover v1 and v2 receivers (onConnect reports 1 and 5),
 * screen-code challenges, TXT-info lookups, feedback failures, volume calls, release and photo
 * pushes. Each test starts its own receiver, and tearDown releases the player and stops the
 * receiver.
 */
package com.hpplay.sdk.source.api;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.ReceiverFixture;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImpl;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.standin.receiver.ReceiverOptions;
import com.hpplay.standin.receiver.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect, push and control through LelinkPlayer against the receiver stand-in's Lelink server
 * (v1 and v2), started in-process on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LelinkPushTest {
    /**
     * The timeout, in real milliseconds, for every wait below.
     */
    private static final long WAIT = 8000;
    /**
     * Copy-on-write, because callbacks may add events while the test thread iterates over them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ReceiverStandIn receiver;
    private LelinkPlayer player;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the app key and secret through LelinkServiceManagerImpl before the player is made;
        // the manager itself isn't kept.
        new LelinkServiceManagerImpl(app).setLelinkSetting(new LelinkSetting("test-key", "test-secret"));
        player = new LelinkPlayer(app);
        player.setConnectListener(new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo info, int protocol) {
                // The waits below match these strings by prefix, so their format is part of what
                // the tests check.
                events.add("onConnect " + protocol);
            }

            @Override
            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                events.add("onDisconnect " + what + " " + extra);
            }
        });
        player.setPlayerListener(new ILelinkPlayerListener() {
            @Override public void onSeekComplete(int progress) { events.add("onSeekComplete"); }
            @Override public void onInfo(int type, int extra) { events.add("onInfo " + type); }
            @Override public void onError(int type, int code) { events.add("onError " + type + " " + code); }
            @Override public void onLoading() { events.add("onLoading"); }
            @Override public void onPause() { events.add("onPause"); }
            @Override public void onStart() { events.add("onStart"); }
            @Override public void onStop() { events.add("onStop"); }
            @Override public void onVolumeChanged(float percent) { events.add("onVolumeChanged"); }
            @Override public void onCompletion() { events.add("onCompletion"); }
            @Override public void onPositionUpdate(long duration, long position) {
                // Duration and position are appended so that waits can match on "onPositionUpdate
                // 120 ".
                events.add("onPositionUpdate " + duration + " " + position);
            }
        });
    }

    @After
    public void tearDown() {
        // The receiver is null when a test never assigned one, as in
        // refusedConnectionEndsInDisconnect.
        player.release();
        if (receiver != null) {
            receiver.lelink.stop();
        }
    }

    /**
     * vv sets the protocol version the receiver announces; the tests below show that screenCode
     * "4321" makes play requests need that code.
     */
    private LelinkServiceInfo startReceiver(String vv, String screenCode) throws Exception {
        ReceiverOptions options = new ReceiverOptions();
        options.vv = vv;
        options.screenCode = screenCode;
        receiver = new ReceiverStandIn(options);
        receiver.lelink.start();
        // The entry comes from the receiver's QR text, as a scanning app would get it.
        return ReceiverFixture.serviceInfo(receiver);
    }

    private boolean has(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On a timeout, the failure message lists every event seen so far.
     */
    private void await(final String prefix) {
        try {
            Await.until(() -> has(prefix), WAIT);
        } catch (AssertionError e) {
            throw new AssertionError("no " + prefix + " in " + events, e);
        }
    }

    private static LelinkPlayerInfo video(String url) {
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setType(102);
        info.setUrl(url);
        return info;
    }

    /**
     * Runs the whole control sequence once connected with the given protocol number, then asserts
     * that no error came back.
     */
    private void pushPauseResumeStop(int protocol) {
        await("onConnect " + protocol);
        assertEquals(1, player.getConnectLelinkServiceInfos().size());
        player.setDataSource(video("http://127.0.0.1:8/movie.mp4"));
        player.start();
        await("onStart");
        // Waits for a position report with duration 120; the trailing space keeps a duration such
        // as 1200 from matching.
        await("onPositionUpdate 120 ");
        player.pause();
        await("onPause");
        // Cleared so that the next wait sees the onStart after resume, not the first one.
        events.clear();
        player.resume();
        await("onStart");
        player.seekTo(60);
        Await.until(() -> {
            for (String e : events) {
                // substring(21) skips the 21-char prefix "onPositionUpdate 120 ", so
                // "onPositionUpdate 120 64" gives 64, which passes.
                if (e.startsWith("onPositionUpdate 120 ") && Integer.parseInt(e.substring(21)) >= 60) {
                    return true;
                }
            }
            return false;
        }, WAIT);
        player.stop();
        await("onStop");
        assertFalse(has("onError"));
    }

    @Test
    public void pushAndControlOverV1() throws Exception {
        player.connect(startReceiver("1", null));
        pushPauseResumeStop(1);
        // A vv 1 receiver supports danmaku.
        assertTrue(player.isSupportDanmuku());
    }

    @Test
    public void pushAndControlOverV2() throws Exception {
        player.connect(startReceiver("2", null));
        // A vv 2 receiver reports protocol 5 on connect and no danmaku support.
        pushPauseResumeStop(5);
        assertFalse(player.isSupportDanmuku());
    }

    @Test
    public void photoFromLocalFile() throws Exception {
        player.connect(startReceiver("1", null));
        await("onConnect 1");
        // A real JPEG file, so the push starts from a local path rather than from a URL.
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setType(103);
        info.setLocalPath(file.getPath());
        player.setDataSource(info);
        player.start();
        await("onStart");
        assertFalse(has("onError"));
    }

    @Test
    public void screenCodeChallengeGivesError() throws Exception {
        // Without a code from the sender, the receiver's challenge must end in onError and never
        // in onStart.
        player.connect(startReceiver("1", "4321"));
        await("onConnect 1");
        player.setDataSource(video("http://127.0.0.1:8/movie.mp4"));
        player.start();
        await("onError 210010 211026");
        assertFalse(has("onStart"));
    }

    @Test
    public void screenCodeGivenPlaysOverV2() throws Exception {
        player.connect(startReceiver("2", "4321"));
        await("onConnect 5");
        LelinkPlayerInfo info = video("http://127.0.0.1:8/movie.mp4");
        // Option 65542 carries the code here; it matches the receiver's, so playback starts.
        info.setOption(65542, "4321");
        player.setDataSource(info);
        player.start();
        await("onStart");
        assertFalse(has("onError"));
    }

    @Test
    public void wrongScreenCodeOverV2GivesError() throws Exception {
        player.connect(startReceiver("2", "4321"));
        await("onConnect 5");
        LelinkPlayerInfo info = video("http://127.0.0.1:8/movie.mp4");
        // A code that differs from the receiver's gives the same error as no code at all.
        info.setOption(65542, "1111");
        player.setDataSource(info);
        player.start();
        await("onError 210010 211026");
        assertFalse(has("onStart"));
    }

    @Test
    public void v2ReceiverWithoutHtvPlays() throws Exception {
        LelinkServiceInfo info = startReceiver("2", null);
        // Removes htv from the entry under key 1 to show that v2 playback works without it.
        info.getBrowserInfos().get(1).getExtras().remove("htv");
        player.connect(info);
        await("onConnect 5");
        player.setDataSource(video("http://127.0.0.1:8/movie.mp4"));
        player.start();
        await("onStart");
        assertFalse(has("onError"));
    }

    @Test
    public void nonAsciiUrlPlaysOverV2() throws Exception {
        player.connect(startReceiver("2", null));
        await("onConnect 5");
        // The file name holds non-ASCII characters, and the push must still start.
        player.setDataSource(video("http://127.0.0.1:8/\u7535\u5f71.mp4"));
        player.start();
        await("onStart");
        assertFalse(has("onError"));
    }

    @Test
    public void onlyRemotePortKnownConnectsThroughTxtInfo() throws Exception {
        LelinkServiceInfo info = startReceiver("1", null);
        // Without the airplay port the player has to get it from the receiver's TXT info; the
        // assert checks that the filled-in value equals the receiver's Lelink port.
        info.getBrowserInfos().get(1).getExtras().remove("airplay");
        player.connect(info);
        await("onConnect 1");
        assertEquals(String.valueOf(receiver.lelink.getPort()), info.getBrowserInfos().get(1).getExtras().get("airplay"));
    }

    @Test
    public void unreadableTxtInfoEndsInDisconnect() throws Exception {
        LelinkServiceInfo info = startReceiver("1", null);
        info.getBrowserInfos().get(1).getExtras().remove("airplay");
        // Answers the DnsTxtInfo request with a body that isn't JSON; returning true marks a
        // request as handled, and false passes it on.
        receiver.lelink.addHandler((head, body, socket) -> {
            if (!head.contains("DnsTxtInfo")) {
                return false;
            }
            // Content-Length 8 matches the 8 bytes of "not json".
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nnot json"
                    .getBytes(StandardCharsets.ISO_8859_1));
            return true;
        });
        player.connect(info);
        // An unreadable TXT reply ends the same way as a refused connection.
        await("onDisconnect 212010 212011");
        assertFalse(has("onConnect"));
    }

    @Test
    public void scatteredFeedbackFailuresKeepTheConnection() throws Exception {
        LelinkServiceInfo info = startReceiver("1", null);
        AtomicInteger feedbacks = new AtomicInteger();
        // Every other feedback reply is a failure.
        receiver.lelink.addHandler((head, body, socket) -> {
            if (!head.startsWith("POST /feedback")) {
                return false;
            }
            // Replies counted 0, 2, 4, ... fail and the rest succeed, so failures never come two
            // in a row.
            String status = feedbacks.getAndIncrement() % 2 == 0 ? "500 Internal Server Error" : "200 OK";
            socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            return true;
        });
        player.connect(info);
        await("onConnect 1");
        // A feedback goes out every 10 s of the main looper's clock, which runs ahead here.
        for (int i = 1; i <= 8; i++) {
            int sent = i;
            // Each round waits for the i-th feedback, idling the looper 1 s per poll on top of
            // Await's own 20 ms steps; eight feedbacks include four failures.
            Await.until(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return feedbacks.get() >= sent;
            }, WAIT);
        }
        assertFalse(has("onDisconnect"));
    }

    /** Volume calls go over the control connection, which start() opens. */
    private void playOverV1() throws Exception {
        player.connect(startReceiver("1", null));
        await("onConnect 1");
        player.setDataSource(video("http://127.0.0.1:8/movie.mp4"));
        player.start();
        await("onStart");
    }

    private long requests(String prefix) {
        // Counts the requests the receiver logged that start with prefix.
        return receiver.lelink.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void volumeCallsReachTheReceiver() throws Exception {
        playOverV1();
        player.setVolume(35);
        player.addVolume();
        player.subVolume();
        // Waits for exactly three volume requests, then checks the query each call sent.
        Await.until(() -> requests("POST /volume") == 3, WAIT);
        assertTrue(receiver.lelink.requests.containsAll(Arrays.asList(
                "POST /volume?value=35", "POST /volume?action=up", "POST /volume?action=down")));
    }

    @Test
    public void releaseStopsPlaybackAndFreesTheConnection() throws Exception {
        playOverV1();
        player.release();
        // The player stops the receiver's playback before it closes the connection.
        Await.until(() -> requests("POST /stop") == 1, WAIT);
        // After release the player lists no connected receivers.
        assertTrue(player.getConnectLelinkServiceInfos().isEmpty());
        // Later calls are harmless and reach nothing.
        player.setVolume(20);
        player.pause();
        player.release();
        // A real-time pause that gives any stray request time to arrive before the count.
        Thread.sleep(300);
        assertEquals(0, requests("POST /volume") + requests("POST /rate"));
    }

    @Test
    public void challengeWithoutCommaStillGivesError() throws Exception {
        LelinkServiceInfo info = startReceiver("1", null);
        // Answers every play request with a Digest challenge that has a single nonce parameter and
        // no comma.
        receiver.lelink.addHandler((head, body, socket) -> {
            if (!head.startsWith("POST /play")) {
                return false;
            }
            socket.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n"
                    + "WWW-Authenticate: Digest nonce=\"ab12\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return true;
        });
        player.connect(info);
        await("onConnect 1");
        player.setDataSource(video("http://127.0.0.1:8/movie.mp4"));
        player.start();
        await("onError 210010 211026");
    }

    @Test
    public void photoByUrlCarriesTheMd5OfItsBytes() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        LelinkServiceInfo info = startReceiver("1", null);
        List<String> photoHeads = new CopyOnWriteArrayList<>();
        // The receiver also serves the photo's URL; the PUT itself goes on to the stand-in.
        receiver.lelink.addHandler((head, body, socket) -> {
            // PUT heads are recorded, and returning false lets the push go on as usual.
            if (head.startsWith("PUT /photo")) {
                photoHeads.add(head);
                return false;
            }
            if (!head.startsWith("GET /photo.jpg")) {
                return false;
            }
            // Serves the same JPEG bytes that the expected MD5 is computed from.
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + jpeg.size() + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().write(jpeg.toByteArray());
            return true;
        });
        player.connect(info);
        await("onConnect 1");
        LelinkPlayerInfo photo = new LelinkPlayerInfo();
        photo.setType(103);
        photo.setUrl("http://127.0.0.1:" + receiver.lelink.getPort() + "/photo.jpg");
        player.setDataSource(photo);
        player.start();
        Await.until(() -> !photoHeads.isEmpty(), WAIT);
        // The expected hash is computed from those bytes with the SDK's own HapplayUtils.
        String md5 = HapplayUtils.getStreamMD5(new ByteArrayInputStream(jpeg.toByteArray()));
        // Only the head of the first PUT is checked.
        assertTrue(photoHeads.toString(), photoHeads.get(0).contains("X-Content-MD5: " + md5));
    }

    @Test
    public void refusedConnectionEndsInDisconnect() throws Exception {
        // A receiver that never starts: nothing listens on its port.
        ReceiverOptions options = new ReceiverOptions();
        // Port 0 lets the OS pick a free port; closing the socket leaves that port with no
        // listener, so the connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            options.lelinkPort = closed.getLocalPort();
        }
        // This receiver is never assigned to the field, so tearDown has nothing to stop.
        player.connect(ReceiverFixture.serviceInfo(new ReceiverStandIn(options)));
        await("onDisconnect 212010 212011");
        assertFalse(has("onConnect"));
        // A refused connect leaves no receiver in the connected list.
        assertTrue(player.getConnectLelinkServiceInfos().isEmpty());
    }
}
