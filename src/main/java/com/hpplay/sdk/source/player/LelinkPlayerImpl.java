/*
 * Routes the app's calls to the receiver connected last. connect starts a LinkServiceController
 * whose results come back through serviceListener. On connect, that listener records connectedInfo
 * and hands the stored player and relevant-info listeners to the service's player, so listeners
 * set before connecting still reach it. Every later command looks the player up again in
 * LelinkServicePool by connectedInfo, and does nothing when no receiver is connected. The
 * capability checks look only at which browse records a service has. release disconnects every
 * pooled service and drops all listeners.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.mirror.MirrorManagerFactory;
import com.hpplay.sdk.source.protocol.ProtocolManager;
import com.hpplay.sdk.source.service.LelinkService;
import com.hpplay.sdk.source.service.LelinkServicePool;
import com.hpplay.sdk.source.service.LinkServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The full player behind LelinkPlayer. connect runs a LinkServiceController, which registers the
 * connected service in LelinkServicePool; every playback call goes to the BasePlayer of the
 * service last connected.
 */
public class LelinkPlayerImpl implements ILelinkPlayer {
    private static final String TAG = "LelinkPlayerImpl";
    private Context context;
    private IConnectListener connectListener;
    private ILelinkPlayerListener playerListener;
    private IRelevantInfoListener relevantInfoListener;
    private InteractiveAdListener interactiveAdListener;
    private LelinkPlayerInfo playerInfo;
    /**
     * Written by serviceListener and disConnect and read by every command; volatile so a write on
     * one thread is seen on others, and null when no receiver is connected.
     */
    private volatile LelinkServiceInfo connectedInfo;

    /**
     * Link services report to this listener; it remembers the receiver connected last and passes
     * every result on to the app's listener.
     */
    private final IConnectListener serviceListener = new IConnectListener() {
        @Override
        public void onConnect(LelinkServiceInfo serviceInfo, int protocol) {
            LeLog.i(TAG, "onConnect " + serviceInfo.getName() + " protocol " + protocol);
            // The newest connection wins even while another is still connected; commands go to
            // this one from now on.
            connectedInfo = serviceInfo;
            BasePlayer player = currentPlayer();
            // Listeners set before the connection finished are passed to the new player here.
            if (player != null) {
                player.setPlayerListener(playerListener);
                player.setRelevantInfoListener(relevantInfoListener);
            }
            if (connectListener != null) {
                connectListener.onConnect(serviceInfo, protocol);
            }
        }

        @Override
        public void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra) {
            LeLog.i(TAG, "onDisconnect " + what + "/" + extra);
            LelinkServiceInfo connected = connectedInfo;
            // Only a disconnect of the current receiver clears connectedInfo; the app's listener
            // is told about every disconnect.
            if (connected != null && serviceInfo != null
                    && LelinkServicePool.getInstance().isSameService(connected, serviceInfo, false)) {
                connectedInfo = null;
            }
            if (connectListener != null) {
                connectListener.onDisconnect(serviceInfo, what, extra);
            }
        }
    };

    public LelinkPlayerImpl(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LelinkServicePool.init(this.context);
    }

    private LelinkService currentService() {
        LelinkServiceInfo info = connectedInfo;
        // The service is looked up afresh each time, so a service the pool no longer has gives
        // null.
        return info == null ? null : LelinkServicePool.getInstance().findService(info);
    }

    private BasePlayer currentPlayer() {
        LelinkService service = currentService();
        return service == null ? null : service.getPlayer();
    }

    @Override
    public void connect(LelinkServiceInfo info) {
        if (info == null) {
            LeLog.w(TAG, "connect: no service info");
            return;
        }
        // Each connect gets its own controller, and the result arrives later through
        // serviceListener rather than as a return value.
        LinkServiceController controller = new LinkServiceController(context);
        controller.setServiceInfo(info);
        controller.setConnectListener(serviceListener);
        controller.start();
    }

    @Override
    public boolean disConnect(LelinkServiceInfo info) {
        LelinkService service = info == null ? null : LelinkServicePool.getInstance().findService(info);
        // False when info is null or unknown to the pool; true once the found service has been
        // disconnected.
        if (service == null) {
            return false;
        }
        LelinkServiceInfo serviceInfo = service.getServiceInfo();
        service.disconnect();
        if (serviceInfo != null) {
            serviceInfo.setConnect(false);
        }
        LelinkServiceInfo connected = connectedInfo;
        if (connected != null && LelinkServicePool.getInstance().isSameService(connected, info, false)) {
            connectedInfo = null;
        }
        return true;
    }

    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        List<LelinkServiceInfo> infos = new ArrayList<>();
        for (LelinkService service : LelinkServicePool.getInstance().getServices()) {
            // Lists only services that report connected and have a service info, in a new list on
            // each call.
            if (service.isConnected() && service.getServiceInfo() != null) {
                infos.add(service.getServiceInfo());
            }
        }
        return infos;
    }

    @Override
    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        this.playerListener = playerListener;
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.setPlayerListener(playerListener);
        }
    }

    @Override
    public void setDataSource(LelinkPlayerInfo lelinkPlayerInfo) {
        // Stored even with no receiver connected, so start can apply it once one is.
        playerInfo = lelinkPlayerInfo;
        BasePlayer player = currentPlayer();
        if (player != null && lelinkPlayerInfo != null) {
            player.setDataSource(lelinkPlayerInfo);
        }
    }

    /**
     * Hands the data source to the connected receiver's player and starts it.
     * Without a connected receiver or a data source, the listener gets 210000/210001.
     */
    @Override
    public void start() {
        BasePlayer player = currentPlayer();
        if (player == null || playerInfo == null) {
            LeLog.w(TAG, "start: " + (player == null ? "no connected service" : "no data source"));
            if (playerListener != null) {
                // The same pair of codes covers both a missing receiver and a missing data source.
                playerListener.onError(ILelinkPlayerListener.PUSH_ERROR_INIT, ILelinkPlayerListener.PUSH_ERRROR_FILE_NOT_EXISTED);
            }
            return;
        }
        // The stored data source is set again on every start, so a player that connected after
        // setDataSource still gets it and its play id is derived anew.
        player.setDataSource(playerInfo);
        player.start();
    }

    @Override
    public void pause() {
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void resume() {
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.resume();
        }
    }

    @Override
    public void stop() {
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void seekTo(int seconds) {
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.seekTo(seconds);
        }
    }

    @Override
    public void addVolume() {
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.addVolume();
        }
    }

    @Override
    public void subVolume() {
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.subVolume();
        }
    }

    @Override
    public void setVolume(int volume) {
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        relevantInfoListener = listener;
        BasePlayer player = currentPlayer();
        if (player != null) {
            player.setRelevantInfoListener(listener);
        }
    }

    @Override
    public void sendRelevantInfo(int option, Object... params) {
        BasePlayer player = currentPlayer();
        if (player == null) {
            // No receiver is linked: ProtocolManager answers the listener with the relevance error.
            ProtocolManager.getInstance().sendRelevantInfo(relevantInfoListener, option, null);
            return;
        }
        player.sendRelevantInfo(option, params);
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener listener) {
        interactiveAdListener = listener;
    }

    /** Reports the ad shown at the given ad position. */
    @Override
    public void onAdShow(AdInfo adInfo, int position) {
        if (adInfo == null) {
            return;
        }
        // Reported under SourceDataReport's own session id rather than a link session id.
        SourceDataReport.getInstance().onInteractiveAdEvent(position, adInfo.getCreativeId(), 0,
                SourceDataReport.getInstance().getSessionId(), 0, 0, adInfo.getProofId());
    }

    /** Reports the ad at the given ad position closed after duration seconds. */
    @Override
    public void onAdClosed(AdInfo adInfo, int position, int duration) {
        if (adInfo == null) {
            return;
        }
        // The same call as onAdShow, but with 1 where onAdShow passes 0 and the real duration in
        // place of 0.
        SourceDataReport.getInstance().onInteractiveAdEvent(position, adInfo.getCreativeId(), 1,
                SourceDataReport.getInstance().getSessionId(), duration, 1, adInfo.getProofId());
    }

    /** Whether the receiver has a browse entry of the type: 1 Lelink (LAN), 3 DLNA, 4 cloud. */
    private static boolean has(LelinkServiceInfo info, int type) {
        if (info == null) {
            return false;
        }
        Map<Integer, BrowserInfo> infos = info.getBrowserInfos();
        // A null map or an absent type gives false.
        return infos != null && infos.get(type) != null;
    }

    private static boolean lan(LelinkServiceInfo info) {
        return has(info, BrowserInfo.TYPE_LELINK);
    }

    /** A URL can be played over any link. */
    private static boolean online(LelinkServiceInfo info) {
        return has(info, BrowserInfo.TYPE_LELINK) || has(info, BrowserInfo.TYPE_DLNA) || has(info, BrowserInfo.TYPE_IM);
    }

    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo info) {
        // Only the v1 player (PlayerControl) sends a local photo; a "vv" 2 receiver gets URLs only.
        return lan(info) && !"2".equals(info.getBrowserInfos().get(BrowserInfo.TYPE_LELINK).getExtras().get("vv"));
    }

    /** No player here sends a local audio file. */
    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo info) {
        return false;
    }

    /** No player here sends a local video file. */
    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo info) {
        return online(info);
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        return online(info);
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo info) {
        return online(info);
    }

    /** Mirroring runs over the Lelink link only. */
    @Override
    public boolean canPlayScreen(LelinkServiceInfo info) {
        return lan(info);
    }

    /** Bullet comments are sent by the Lelink v1 player (PlayerControl) only. */
    @Override
    public boolean isSupportDanmuku() {
        LelinkService service = currentService();
        // False when no receiver is connected.
        return service != null && service.getPlayer() instanceof PlayerControl;
    }

    @Override
    public void release() {
        // Every pooled service is disconnected, not only the current one.
        for (LelinkService service : LelinkServicePool.getInstance().getServices()) {
            service.disconnect();
        }
        connectedInfo = null;
        connectListener = null;
        playerListener = null;
        relevantInfoListener = null;
        interactiveAdListener = null;
        MirrorManagerFactory.clearLelinkPlayer(this);
    }
}
