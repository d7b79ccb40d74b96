/*
 * Defines the contract for a screen-mirroring session. It has integer state codes, status queries,
 * media parameters, receiver dimensions and connection details. It also exposes a protocol client
 * and a release hook. Implementations hold the state that setState and getState exchange, and the
 * constants below are the values that state can take.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;

import com.hpplay.sdk.source.protocol.ProtocolClient;

public abstract interface MirrorSession {
    /**
     * The state codes are not contiguous: stopped and started are 0 and 1, while paused, error and
     * recovering are 10 to 12, so checks should compare against these constants rather than test
     * numeric ranges.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 10;
    public static final int STATE_ERROR = 11;
    public static final int STATE_RECOVERING = 12;

    public abstract void setMirrorMode(int mode);

    public abstract boolean isStarted();

    public abstract int getState();

    public abstract void setState(int state);

    public abstract boolean isPaused();

    public abstract boolean isMuted();

    public abstract boolean isRunning();

    public abstract boolean isReady();

    public abstract boolean isFullScreen();

    public abstract boolean isRotated();

    public abstract boolean isAudioEnabled();

    public abstract boolean isVideoEnabled();

    public abstract boolean isEncrypted();

    public abstract String getDeviceName();

    public abstract double getFrameRate();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getBitrate();

    public abstract int getPort();

    public abstract String getSessionId();

    public abstract int getReceiverWidth();

    public abstract int getReceiverHeight();

    public abstract String getDeviceId();

    public abstract ProtocolClient getProtocolHandler();

    public abstract int getLatency();

    public abstract String getAddress();

    public abstract Context getContext();

    public abstract void release();
}
