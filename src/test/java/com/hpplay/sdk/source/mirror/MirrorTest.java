/*
 * setUp registers a key and secret and builds an activity to host the permission fragment. It also
 * registers a fake AVC encoder that logs each configuration into encoders and hands back SPS/PPS
 * as codec config. It creates ScreenCastService and routes bindService to its binder. Each mirror
 * test starts a receiver that advertises a protocol version, connects, sets a mirror data source
 * and starts. grantCapture then plays the permission result and delivers the queued service start
 * commands. The test then waits for the lines the receiver's mirror sink logs, and tearDown stops
 * the player before destroying the service so the stop command is still delivered.
 */
package com.hpplay.sdk.source.mirror;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;

import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.ReceiverFixture;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImpl;
import com.hpplay.standin.receiver.ReceiverOptions;
import com.hpplay.standin.receiver.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mirroring through LelinkPlayer (v1 PlayerControl, v2 LelinkPlayerControl) and LelinkMirrorPlayer
 * against the receiver stand-in's Lelink server and mirror sink on 127.0.0.1. The test plays the
 * parts of the system Robolectric does not run: it grants the capture permission with a
 * MediaProjection token, delivers ScreenCastService's start commands and binding, and stands in
 * for the hardware encoder's output format (its SPS/PPS). No frames are encoded under Robolectric
 * (the codec's input surface is not backed), so the stream carries the info, codec-config,
 * statistic and keep-alive packets; microphone audio does reach the receiver as RTP.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    /**
     * Upper bound in milliseconds for every await, including the wait for the permission request
     * to appear.
     */
    private static final long WAIT = 10000;
    /**
     * Returned as csd-0 and csd-1 from onConfigured so the controller sees an encoder output
     * format that carries codec config; the tests only relay these bytes and never inspect them.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * Written from SDK callback threads and read by the test thread, hence a copy-on-write list;
     * await scans it by prefix.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** width x height @ bitrate of every encoder the controller configured. */
    private final List<String> encoders = new CopyOnWriteArrayList<>();
    private Application app;
    private Activity activity;
    private ReceiverStandIn receiver;
    /**
     * Created in setUp but never started; start commands queue in Robolectric until
     * deliverServiceCommands hands them to onStartCommand.
     */
    private ServiceController<ScreenCastService> service;
    /**
     * Assigned before the mirror flow starts so tearDown can still stop a player whose test failed
     * midway; stopAndAwaitEnd clears it after a clean stop.
     */
    private ILelinkPlayer player;

    /**
     * Records only error, start and stop; error entries keep both type and code so tests can
     * compare the exact pair.
     */
    private final ILelinkPlayerListener listener = new ILelinkPlayerListener() {
        @Override public void onSeekComplete(int progress) { }
        @Override public void onInfo(int type, int extra) { }
        @Override public void onError(int type, int code) { events.add("onError " + type + " " + code); }
        @Override public void onLoading() { }
        @Override public void onPause() { }
        @Override public void onStart() { events.add("onStart"); }
        @Override public void onStop() { events.add("onStop"); }
        @Override public void onVolumeChanged(float percent) { }
        @Override public void onCompletion() { }
        @Override public void onPositionUpdate(long duration, long position) { }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the Session a non-empty key and secret, which setLelinkSetting requires, before
        // any player or manager is built.
        new LelinkServiceManagerImpl(app).setLelinkSetting(new LelinkSetting("test-key", "test-secret"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        // The two 1024 values are Robolectric's input and output buffer sizes for this codec;
        // process just copies input to output, and no frames reach it here.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // One "WxH@bitrate" entry per configure call, so a second configuration
                        // would add an entry and break the single-element assertEquals in each
                        // test.
                        encoders.add(format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT)
                                + "@" + format.getInteger(MediaFormat.KEY_BIT_RATE));
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                    }
                }));
        service = Robolectric.buildService(ScreenCastService.class).create();
        // Robolectric does not bind to a real service by itself; this makes every bindService for
        // ScreenCastService return the binder from the created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenCastService.class),
                service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // player.stop queues a stop command for ScreenCastService, so it is delivered while the
        // service still exists, before service.destroy.
        if (player != null) {
            player.stop();
            deliverServiceCommands();
        }
        service.destroy();
        // Null-guarded because the tests that never start a receiver leave it null.
        if (receiver != null) {
            receiver.mirror.stop();
            receiver.lelink.stop();
        }
    }

    /**
     * vv is the protocol version the receiver advertises; "1" leads to the v1 set-up requests and
     * "2" to the v2 ones, as the awaits in the tests show.
     */
    private LelinkServiceInfo startReceiver(String vv) throws Exception {
        ReceiverOptions options = new ReceiverOptions();
        options.vv = vv;
        receiver = new ReceiverStandIn(options);
        receiver.lelink.start();
        receiver.mirror.start();
        return ReceiverFixture.serviceInfo(receiver);
    }

    /**
     * Returns only after onConnect is recorded, so later calls act on an established link; a
     * connect that never arrives fails with the event list in the message.
     */
    private LelinkPlayer connectedPlayer(LelinkServiceInfo info) {
        LelinkPlayer lelinkPlayer = new LelinkPlayer(app);
        lelinkPlayer.setConnectListener(new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo info, int protocol) {
                events.add("onConnect");
            }

            @Override
            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                events.add("onDisconnect " + what + " " + extra);
            }
        });
        lelinkPlayer.setPlayerListener(listener);
        lelinkPlayer.connect(info);
        await(events, "onConnect");
        return lelinkPlayer;
    }

    private LelinkPlayerInfo mirrorSource(int resolution, int bitrate) {
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        // The type these tests use for a screen-mirror source; the activity is where the SDK adds
        // its permission fragment.
        info.setType(2);
        info.setActivity(activity);
        info.setResolutionLevel(resolution);
        info.setBitRateLevel(bitrate);
        return info;
    }

    /**
     * Polls until some entry starts with prefix, within WAIT. The trailing space in prefixes such
     * as "packet type=1 " keeps them from matching "packet type=10". On timeout the AssertionError
     * is rethrown naming the prefix and the list as it stood.
     */
    private static void await(final List<String> list, final String prefix) {
        try {
            Await.until(() -> {
                for (String e : list) {
                    if (e.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }, WAIT);
        } catch (AssertionError e) {
            throw new AssertionError("no " + prefix + " in " + list, e);
        }
    }

    /** The system's part: the user allows the capture, the projection token comes back. */
    private void grantCapture() {
        // The SDK asks for capture permission asynchronously after start, so this waits for the
        // request to be recorded.
        Await.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, WAIT);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Binder token = new Binder();
        // Attaching the default IMediaProjection under its descriptor lets asInterface on this
        // binder return a local object, so a MediaProjection can be built from the token without a
        // system service.
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("MirrorPermissionFragment");
        // Robolectric does not route activity results to fragments, so the result goes straight to
        // the SDK's fragment, with the request code taken from the recorded request so it matches.
        fragment.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtras(extras));
        // Accepting the capture makes the SDK start ScreenCastService; those start commands are
        // handed over here.
        deliverServiceCommands();
    }

    /** The system's part: ScreenCastService gets the start commands sent to it. */
    private void deliverServiceCommands() {
        Intent command;
        // Start ids count up from 1 on each call; the loop drains the queue, so commands queued
        // while one is being handled are also delivered.
        int id = 1;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(command, 0, id++);
        }
    }

    /**
     * Stop, deliver the resulting service command, then wait for both onStop and the sink's
     * "stream closed"; clearing player keeps tearDown from stopping it a second time.
     */
    private void stopAndAwaitEnd() {
        player.stop();
        deliverServiceCommands();
        await(events, "onStop");
        await(receiver.mirror.lines, "stream closed");
        player = null;
    }

    @Test
    public void v1MirrorThroughLelinkPlayerSetsUpStreamsAndStops() throws Exception {
        LelinkPlayer lelinkPlayer = connectedPlayer(startReceiver("1"));
        player = lelinkPlayer;
        LelinkPlayerInfo source = mirrorSource(ILelinkMirrorManager.RESOLUTION_HIGH, ILelinkMirrorManager.BITRATE_HIGH);
        source.setMirrorAudioEnable(true);
        lelinkPlayer.setDataSource(source);
        lelinkPlayer.start();
        grantCapture();
        // Each await checks only that a line is present, not the order in which lines arrived.
        await(receiver.mirror.lines, "v1 set-up GET /stream.xml");
        await(receiver.mirror.lines, "audio rtp pt=96");
        await(events, "onStart");
        await(receiver.mirror.lines, "stream info POST /stream");
        await(receiver.mirror.lines, "packet type=1 ");
        await(receiver.mirror.lines, "packet type=5 ");
        await(receiver.mirror.lines, "packet type=2 ");
        // High resolution keeps the full screen size, and high bitrate configures 7340032, i.e. 7
        // × 1048576.
        assertEquals("[" + ScreenUtil.getScreenWidth(app) + "x" + ScreenUtil.getScreenHeight(app) + "@7340032]",
                encoders.toString());
        stopAndAwaitEnd();
    }

    @Test
    public void v2MirrorThroughLelinkPlayerAppliesLevels() throws Exception {
        LelinkPlayer lelinkPlayer = connectedPlayer(startReceiver("2"));
        player = lelinkPlayer;
        lelinkPlayer.setDataSource(mirrorSource(ILelinkMirrorManager.RESOLUTION_MID, ILelinkMirrorManager.BITRATE_LOW));
        lelinkPlayer.start();
        grantCapture();
        await(receiver.mirror.lines, "v2 set-up GET /mirror/info");
        await(receiver.mirror.lines, "v2 set-up POST /mirror/record");
        await(events, "onStart");
        await(receiver.mirror.lines, "packet type=1 ");
        // Level 2 divides the screen by 1.5; level 6 is 1048576.
        int width = (int) (ScreenUtil.getScreenWidth(app) / 1.5f);
        int height = (int) (ScreenUtil.getScreenHeight(app) / 1.5f);
        assertEquals("[" + width + "x" + height + "@1048576]", encoders.toString());
        // The v2 setup request must carry the same truncated size the encoder was configured with.
        await(receiver.mirror.lines, "v2 set-up POST /mirror/setup " + width + "x" + height);
        stopAndAwaitEnd();
    }

    @Test
    public void v2MirrorThroughLelinkMirrorPlayer() throws Exception {
        // Unlike connectedPlayer, the data source is set before connect, and start follows without
        // waiting for onConnect.
        LelinkServiceInfo info = startReceiver("2");
        LelinkMirrorPlayer mirrorPlayer = new LelinkMirrorPlayer(app);
        player = mirrorPlayer;
        mirrorPlayer.setPlayerListener(listener);
        mirrorPlayer.setDataSource(mirrorSource(ILelinkMirrorManager.RESOLUTION_AUTO, ILelinkMirrorManager.BITRATE_MID));
        mirrorPlayer.connect(info);
        mirrorPlayer.start();
        grantCapture();
        await(receiver.mirror.lines, "v2 set-up POST /mirror/setup");
        await(events, "onStart");
        await(receiver.mirror.lines, "packet type=1 ");
        // Auto resolution keeps the full screen size; mid bitrate configures 4194304, i.e. 4 ×
        // 1048576.
        assertEquals("[" + ScreenUtil.getScreenWidth(app) + "x" + ScreenUtil.getScreenHeight(app) + "@4194304]",
                encoders.toString());
        stopAndAwaitEnd();
    }

    @Test
    public void missingDeviceGivesInitError() {
        MirrorManagerImpl manager = new MirrorManagerImpl(app);
        manager.setPlayerListener(listener);
        // No await follows, so the error callback must arrive on the calling thread before
        // startMirror returns, and no permission fragment may be added.
        manager.startMirror(activity, null);
        assertEquals("[onError 211000 211001]", events.toString());
        assertTrue(activity.getFragmentManager().findFragmentByTag("MirrorPermissionFragment") == null);
    }

    @Test
    public void unreachableReceiverGivesSetUpError() throws Exception {
        LelinkServiceInfo info = startReceiver("1");
        // Both servers stop after the service info is built, so the info points at ports where
        // nothing listens.
        receiver.mirror.stop();
        receiver.lelink.stop();
        LelinkMirrorPlayer mirrorPlayer = new LelinkMirrorPlayer(app);
        mirrorPlayer.setPlayerListener(listener);
        mirrorPlayer.setDataSource(mirrorSource(ILelinkMirrorManager.RESOLUTION_AUTO, ILelinkMirrorManager.BITRATE_MID));
        mirrorPlayer.connect(info);
        mirrorPlayer.start();
        grantCapture();
        // Nothing answers GET /stream.xml.
        await(events, "onError");
        // Exactly one entry: the set-up error, with no onStart before or after it.
        assertEquals("[onError 211010 211012]", events.toString());
    }

    @Test
    public void destroyedServiceReleasesItsWakeLock() {
        // An empty intent is enough for the service to acquire its wake lock; destroy must then
        // release it.
        service.get().onStartCommand(new Intent(), 0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void rtspBodyIsTakenFromItsOffset() {
        RtspMessage message = new RtspMessage();
        byte[] read = "RTSP/1.0 200 OK\r\n\r\nv=0".getBytes();
        // The text is 22 bytes long and the body starts at offset 19, just after the blank line;
        // both accessors must return only those last 3 bytes.
        message.setBody(read, read.length - 3, 3);
        assertEquals("v=0", new String(message.getBody()));
        assertEquals("v=0", message.getBodyText());
    }

    @Test
    public void refusedCaptureGivesPermissionError() throws Exception {
        LelinkServiceInfo info = startReceiver("1");
        MirrorManagerImpl manager = new MirrorManagerImpl(app);
        manager.setPlayerListener(listener);
        manager.startMirror(activity, info.getBrowserInfos().get(1));
        // Read without waiting, so the permission request must already be recorded when
        // startMirror returns.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("MirrorPermissionFragment");
        // A cancelled result with no data is the user refusing the capture.
        fragment.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[onError 211000 211002]", events.toString());
        // A refused capture must not start ScreenCastService.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }
}
