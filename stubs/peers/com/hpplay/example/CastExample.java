/*
 * The README example, not a test and not a stand-in: the app's part only. It takes a receiver's
 * QR text and a media URL, resolves the receiver, connects, pushes the video, pauses, resumes,
 * seeks, stops and prints every callback. main runs it under Robolectric (the Android host
 * here) through JUnit's runner; surefire does not pick it up (its name matches no test pattern).
 *
 *   java ... com.hpplay.example.CastExample "<QR text>" <media URL>
 */
package com.hpplay.example;

import android.app.Application;
import android.os.Looper;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.IQRCodeListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImpl;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastExample {
    private static final List<String> callbacks = new CopyOnWriteArrayList<>();
    private static volatile LelinkServiceInfo receiver;

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: CastExample <receiver QR text> <media URL>");
            System.exit(2);
        }
        System.setProperty("example.qr", args[0]);
        System.setProperty("example.url", args[1]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(CastExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void print(String callback) {
        callbacks.add(callback);
        System.out.println("[example] " + callback);
        System.out.flush();
    }

    /** Runs the main looper, where the SDK delivers most callbacks, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within 15 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static BooleanSupplier seen(String prefix) {
        return () -> callbacks.stream().anyMatch(c -> c.startsWith(prefix));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LelinkServiceManagerImpl manager = new LelinkServiceManagerImpl(app);
        manager.setLelinkSetting(new LelinkSetting("example-app-key", "example-app-secret"));

        manager.addQRServiceInfo(System.getProperty("example.qr"), new IQRCodeListener() {
            @Override
            public void onParceResult(int resultCode, LelinkServiceInfo info) {
                print("onParceResult " + resultCode + " " + (info == null ? null : info.getName() + " " + info.getIp()));
                receiver = info;
            }
        });
        waitFor("onParceResult", seen("onParceResult"));
        if (receiver == null) {
            throw new AssertionError("the QR text names no receiver");
        }

        LelinkPlayer player = new LelinkPlayer(app);
        player.setConnectListener(new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo info, int protocol) {
                print("onConnect " + info.getName() + " protocol " + protocol);
            }

            @Override
            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                print("onDisconnect " + what + " " + extra);
            }
        });
        player.setPlayerListener(new ILelinkPlayerListener() {
            @Override public void onLoading() { print("onLoading"); }
            @Override public void onStart() { print("onStart"); }
            @Override public void onPause() { print("onPause"); }
            @Override public void onCompletion() { print("onCompletion"); }
            @Override public void onStop() { print("onStop"); }
            @Override public void onSeekComplete(int position) { print("onSeekComplete " + position); }
            @Override public void onInfo(int what, int extra) { print("onInfo " + what + " " + extra); }
            @Override public void onError(int what, int extra) { print("onError " + what + " " + extra); }
            @Override public void onVolumeChanged(float percent) { print("onVolumeChanged " + percent); }
            @Override public void onPositionUpdate(long duration, long position) {
                print("onPositionUpdate duration " + duration + " position " + position);
            }
        });

        player.connect(receiver);
        waitFor("onConnect", seen("onConnect"));

        LelinkPlayerInfo media = new LelinkPlayerInfo();
        media.setType(102);
        media.setUrl(System.getProperty("example.url"));
        player.setDataSource(media);
        player.start();
        waitFor("onStart", seen("onStart"));
        waitFor("3 position updates", () -> callbacks.stream().filter(c -> c.startsWith("onPositionUpdate")).count() >= 3);

        player.pause();
        waitFor("onPause", seen("onPause"));
        callbacks.clear();
        player.resume();
        waitFor("onStart after resume", seen("onStart"));

        print("seekTo 60");
        player.seekTo(60);
        waitFor("a position at 60 s or later", () -> callbacks.stream().anyMatch(c -> c.startsWith("onPositionUpdate")
                && Long.parseLong(c.substring(c.lastIndexOf(' ') + 1)) >= 60));

        player.stop();
        waitFor("onStop", seen("onStop"));
        player.release();
        manager.release();
        print("done");
    }
}
