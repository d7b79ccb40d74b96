/*
 * Each test starts a DLNA renderer from ReceiverStandIn under a chosen manufacturer and builds a
 * DLNA-only LelinkServiceInfo that points at its description URL. It then connects a LelinkPlayer.
 * Connect and player callbacks go into events as short strings, and the assertions combine those
 * with the request log the renderer keeps. The manufacturer decides the path: for
 * DlnaPlayerControl.MANUFACTURER_LEBO the player subscribes with GENA, otherwise it polls the
 * transport state.
 */
package com.hpplay.sdk.source.player;

import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.service.LelinkServicePool;
import com.hpplay.standin.receiver.ReceiverOptions;
import com.hpplay.standin.receiver.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Connect, push and control over DLNA through LelinkPlayer against the receiver stand-in's
 * renderer (DlnaLinkService, DlnaPlayerControl, DlnaHandler, the UPnP library).
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayTest {
    private ReceiverStandIn receiver;
    private LelinkPlayer player;
    /** Every connect and player callback, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // release rather than stop, so the player's link and any polling end before the renderer
        // goes away.
        if (player != null) {
            player.release();
        }
        if (receiver != null) {
            receiver.dlna.stop();
        }
    }

    private LelinkServiceInfo startRenderer(String manufacturer) throws Exception {
        ReceiverOptions options = new ReceiverOptions();
        options.name = "B " + manufacturer + " TV";
        options.manufacturer = manufacturer;
        receiver = new ReceiverStandIn(options);
        receiver.dlna.start();
        return serviceInfo(receiver.dlna.location(), manufacturer);
    }

    private static LelinkServiceInfo serviceInfo(String location, String manufacturer) {
        // A DLNA browse entry whose only way to the renderer is the dlna_location extra; the
        // manufacturer extra is what the player reads to choose between GENA and polling.
        BrowserInfo dlna = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_DLNA);
        dlna.setName(manufacturer + " TV");
        dlna.setIp("127.0.0.1");
        dlna.getExtras().put("dlna_location", location);
        dlna.getExtras().put("manufacturer", manufacturer);
        return new LelinkServiceInfo(dlna);
    }

    private void connect(LelinkServiceInfo info) {
        player = new LelinkPlayer(RuntimeEnvironment.getApplication());
        player.setConnectListener(new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo serviceInfo, int protocol) {
                // The tests wait for "connect:3", the protocol these DLNA connects report.
                events.add("connect:" + protocol);
            }

            @Override
            public void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra) {
                events.add("disconnect:" + what + "/" + extra);
            }
        });
        player.setPlayerListener(new Recorder());
        player.connect(info);
    }

    private void push() {
        LelinkPlayerInfo media = new LelinkPlayerInfo();
        media.setType(102);
        media.setUrl("http://127.0.0.1:8/movie.mp4");
        // Only the SetAVTransportURI request carrying this URL is checked; the assertions never
        // rely on the URL being fetched.
        player.setDataSource(media);
        player.start();
    }

    private boolean has(String event) {
        return events.contains(event);
    }

    /**
     * Used to see the second "start", the one that follows resume.
     */
    private int count(String event) {
        int n = 0;
        for (String e : events) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    /**
     * Matches any position update whose duration equals the renderer's configured duration; with a
     * duration of 60, "position:60/3" matches. This shows that position replies were parsed, not
     * merely that callbacks fired.
     */
    private boolean hasPosition() {
        for (String e : events) {
            if (e.startsWith("position:" + receiver.options.duration + "/")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectPushPauseResumeStop() throws Exception {
        connect(startRenderer("StandIn"));
        Await.until(() -> has("connect:3"), 10000);

        push();
        // "start" alone is not enough; a position report with the real duration must also have
        // arrived.
        Await.until(() -> has("start") && hasPosition(), 10000);
        assertTrue(receiver.dlna.requests.contains("SOAP SetAVTransportURI InstanceID=0 CurrentURI=http://127.0.0.1:8/movie.mp4"));

        player.pause();
        Await.until(() -> has("pause"), 5000);
        player.resume();
        Await.until(() -> count("start") >= 2, 5000);
        player.stop();
        Await.until(() -> has("stop"), 5000);
        // A user stop must be reported as stop, never as completion.
        assertFalse(events.toString(), has("completion"));
        // Without GENA the state is polled.
        assertTrue(receiver.dlna.requests.contains("SOAP GetTransportInfo InstanceID=0"));
        // A renderer of another manufacturer gets no GENA subscription.
        assertFalse(receiver.dlna.requests.stream().anyMatch(r -> r.startsWith("SUBSCRIBE")));
    }

    @Test
    public void leboRendererTakesGenaPathAndEndOfTrackCompletes() throws Exception {
        connect(startRenderer(DlnaPlayerControl.MANUFACTURER_LEBO));
        Await.until(() -> has("connect:3"), 10000);
        // The subscription is sent during connect, before any push, with a callback URL on the
        // local host.
        assertTrue(receiver.dlna.requests.stream().anyMatch(r -> r.startsWith("SUBSCRIBE <http://127.0.0.1:")));

        push();
        Await.until(() -> has("start") && hasPosition(), 10000);
        // Subscribed: position is polled directly, the transport state is not.
        assertFalse(receiver.dlna.requests.contains("SOAP GetTransportInfo InstanceID=0"));

        // Near the end the renderer stops by itself; only its NOTIFY tells the player.
        player.seekTo(receiver.options.duration - 2);
        Await.until(() -> has("completion"), 10000);
        assertFalse(receiver.dlna.requests.contains("SOAP GetTransportInfo InstanceID=0"));
    }

    private long setVolumeRequests(int value) {
        return receiver.dlna.requests.stream()
                .filter(r -> r.startsWith("SOAP SetVolume ") && r.contains("DesiredVolume=" + value)).count();
    }

    @Test
    public void volumeCallsReachTheRenderer() throws Exception {
        LelinkServiceInfo info = startRenderer("StandIn");
        connect(info);
        Await.until(() -> has("connect:3"), 10000);
        // Reaches the DlnaPlayerControl through LelinkServicePool to read its volume fields
        // directly; the cast holds because this link is DLNA only.
        DlnaPlayerControl control = (DlnaPlayerControl) LelinkServicePool.getInstance().findService(info).getPlayer();
        // On connect the player reads the renderer's volume and its maximum.
        Await.until(() -> control.maxVolume == 100 && control.volume == 50, 5000);

        player.setVolume(30);
        // Each call must send exactly one SetVolume: addVolume goes 30 → 40 and subVolume 40 → 30,
        // a step of 10 here, so DesiredVolume=30 is then seen twice.
        Await.until(() -> setVolumeRequests(30) == 1 && control.volume == 30, 5000);
        player.addVolume();
        Await.until(() -> setVolumeRequests(40) == 1 && control.volume == 40, 5000);
        player.subVolume();
        Await.until(() -> setVolumeRequests(30) == 2 && control.volume == 30, 5000);
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error:")));
    }

    @Test
    public void capabilitiesFollowTheReceiversLinks() throws Exception {
        connect(startRenderer("StandIn"));
        Await.until(() -> has("connect:3"), 10000);
        // Taken from the connected list so that the updates below act on the same info the player
        // holds.
        LelinkServiceInfo info = player.getConnectLelinkServiceInfos().get(0);
        // DLNA only: URLs, but no local files, no mirroring, no bullet comments.
        assertTrue(player.canPlayOnlieVideo(info) && player.canPlayOnlieAudio(info) && player.canPlayOnliePhoto(info));
        assertFalse(player.canPlayLocalVideo(info) || player.canPlayLocalAudio(info) || player.canPlayLocalPhoto(info));
        assertFalse(player.canPlayScreen(info));
        assertFalse(player.isSupportDanmuku());

        // The same receiver also found over Lelink: mirroring and, from v1 only, a local photo;
        // no player sends a local audio or video file.
        BrowserInfo lelink = new BrowserInfo(Constant.CREATE_TYPE_BROWSE, BrowserInfo.TYPE_LELINK);
        lelink.setIp("127.0.0.1");
        // Adds a Lelink entry to the same info, so every capability check now sees both links.
        info.updateByBroserInfo(lelink);
        assertTrue(player.canPlayLocalPhoto(info) && player.canPlayScreen(info) && player.canPlayOnlieVideo(info));
        assertFalse(player.canPlayLocalVideo(info) || player.canPlayLocalAudio(info));
        // Changing the extras after the update still counts, because the info reads this same
        // BrowserInfo object, as the assertion shows.
        lelink.getExtras().put("vv", "2");
        assertFalse(player.canPlayLocalPhoto(info));
    }

    @Test
    public void pauseWithNothingPlayingGivesPauseError() throws Exception {
        connect(startRenderer("StandIn"));
        Await.until(() -> has("connect:3"), 10000);
        // Replaces the listener with a fresh Recorder; entries still go to the shared events list.
        player.setPlayerListener(new Recorder());
        player.pause();
        Await.until(() -> has("error:" + ILelinkPlayerListener.PUSH_ERROR_PAUSE + "/"
                + ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED), 5000);
    }

    @Test
    public void rendererNotAnsweringGivesDisconnect() throws Exception {
        int port;
        // Binding port 0 finds a free port, and closing it leaves nothing listening there, so the
        // connect must fail with 212010/212011 and never report "connect:3".
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        connect(serviceInfo("http://127.0.0.1:" + port + "/description.xml", "StandIn"));
        Await.until(() -> has("disconnect:212010/212011"), 10000);
        assertFalse(has("connect:3"));
    }

    /**
     * Turns callbacks into short strings in events; info and volume callbacks record nothing.
     */
    private class Recorder implements ILelinkPlayerListener {
        @Override
        public void onSeekComplete(int progress) {
            events.add("seek:" + progress);
        }

        @Override
        public void onInfo(int type, int extra) {
        }

        @Override
        public void onError(int type, int errcode) {
            events.add("error:" + type + "/" + errcode);
        }

        @Override
        public void onLoading() {
            events.add("loading");
        }

        @Override
        public void onPause() {
            events.add("pause");
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onStop() {
            events.add("stop");
        }

        @Override
        public void onVolumeChanged(float percent) {
        }

        @Override
        public void onCompletion() {
            events.add("completion");
        }

        @Override
        public void onPositionUpdate(long duration, long position) {
            events.add("position:" + duration + "/" + position);
        }
    }
}
