/*
 * Holds what every protocol player shares and the order in which it is filled. init supplies the
 * application context, the browse record, the service and the default preferences. setSessionId
 * stores the connect session's id as both the push id and the report id. setDataSource records the
 * media and derives the play id used in reports. Subclasses implement the playback commands,
 * relevant info goes through ProtocolManager, and release resets the state.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DanmukuBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.protocol.ProtocolManager;

/**
 * Plays on one connected receiver over one protocol. A link service creates it on connect,
 * calls setSessionId and init, and the player then takes the app's data source and commands.
 */
public abstract class BasePlayer {
    public static final int STATE_STOPPED = 0;
    protected Context appContext;
    protected BrowserInfo browserInfo;
    protected LelinkServiceInfo serviceInfo;
    protected LelinkPlayerInfo playerInfo;
    /**
     * The id of the current push; players that take a new one per start overwrite it there.
     */
    protected String sessionId;
    /**
     * The connect session's id, under which reports are sent.
     */
    protected String reportSessionId;
    protected IRelevantInfoListener relevantInfoListener;
    /**
     * The app's default preferences, where link services store what the receiver supports.
     */
    protected SharedPreferences preferences;
    private String uri;
    private int state = STATE_STOPPED;

    public void init(Context context, BrowserInfo browserInfo, LelinkServiceInfo serviceInfo) {
        // Only the application context is kept, so a short-lived context passed in is not
        // retained.
        this.appContext = context.getApplicationContext();
        this.browserInfo = browserInfo;
        this.serviceInfo = serviceInfo;
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public void setSessionId(String sessionId) {
        // Both ids start equal; a subclass may later replace sessionId per push while
        // reportSessionId keeps the connect session's id.
        this.sessionId = sessionId;
        this.reportSessionId = sessionId;
    }

    /**
     * Takes what to play next; a mirror gets a new mirror play id, a push the play id of its URL.
     */
    public void setDataSource(LelinkPlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        // Type 2 is a mirror, whose play id does not depend on any URL; every other type derives
        // its id from playerInfo.getUrl.
        uri = playerInfo.getType() == 2 ? SourceDataReport.createMirrorUri()
                : SourceDataReport.getInstance().createUri(playerInfo.getUrl());
    }

    /**
     * The play id of the current data source, used in reports.
     */
    public String getUri() {
        return uri;
    }

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void seekTo(int position);

    public abstract void setVolume(int volume);

    public abstract void addVolume();

    public abstract void subVolume();

    public abstract void setPlayerListener(ILelinkPlayerListener listener);

    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        this.relevantInfoListener = listener;
    }

    /**
     * Sends params[0] to the receiver as relevant info of the given option; the result reaches
     * the relevant info listener tagged with that option.
     */
    public void sendRelevantInfo(int option, Object... params) {
        // Tagging happens before the send, so the listener already holds the option when
        // ProtocolManager answers.
        if (relevantInfoListener != null) {
            relevantInfoListener.setOption(option);
        }
        // Only the first param is sent; null or empty params send a null bean.
        Object bean = params == null || params.length == 0 ? null : params[0];
        ProtocolManager.getInstance().sendRelevantInfo(relevantInfoListener, option, bean);
    }

    public void sendDanmaku(DanmukuBean danmaku) {
        sendDanmakuPacket(danmaku);
    }

    /**
     * Players whose receivers show bullet comments send the packet; others have none to send.
     */
    public void sendDanmakuPacket(DanmukuBean danmaku) {
    }

    /**
     * Reports that the receiver took the push, under the protocol of this player's link.
     */
    public void reportPlaySuccess() {
        // Reported under reportSessionId rather than sessionId, with the play id of the last
        // setDataSource; uri is null if none was set.
        SourceDataReport.getInstance().onPushSend(reportSessionId, browserInfo.getType(),
                SourceDataReport.STATUS_SUCCESS, null, uri);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void release() {
        state = STATE_STOPPED;
    }
}
