package com.hpplay.sdk.source.mirror;

import android.content.Context;

import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.player.LelinkPlayerImpl;

/**
 * Supplies the process's player and mirror manager: get* returns the one already made (the mirror
 * manager is made on first use), create* makes a new one and keeps it.
 */
public class MirrorManagerFactory {
    private static ILelinkPlayer sLelinkPlayer;
    private static ILelinkMirrorManager sMirrorManager;

    public static synchronized ILelinkPlayer getLelinkPlayer(Context context) {
        return sLelinkPlayer;
    }

    public static synchronized ILelinkPlayer createLelinkPlayer(Context context) {
        sLelinkPlayer = new LelinkPlayerImpl(context);
        return sLelinkPlayer;
    }

    /** Called by a released player, so the next LelinkPlayer gets a new one. */
    public static synchronized void clearLelinkPlayer(ILelinkPlayer player) {
        if (sLelinkPlayer == player) {
            sLelinkPlayer = null;
        }
    }

    public static synchronized ILelinkMirrorManager getMirrorManager(Context context) {
        if (sMirrorManager == null) {
            sMirrorManager = new MirrorManagerImpl(context);
        }
        return sMirrorManager;
    }

    public static synchronized ILelinkMirrorManager createMirrorManager(Context context) {
        sMirrorManager = new MirrorManagerImpl(context);
        return sMirrorManager;
    }
}
