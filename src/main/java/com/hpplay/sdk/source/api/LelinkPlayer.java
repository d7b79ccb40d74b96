/*
 * Player front end that forwards every ILelinkPlayer call unchanged to a delegate obtained from
 * MirrorManagerFactory. The delegate is chosen once, at construction: an existing player from
 * getLelinkPlayer is preferred, and a new one is created only when that lookup returns null. Apart
 * from setPlayerListener, no method checks the delegate again, so it must be non-null for the
 * wrapper to work.
 */
package com.hpplay.sdk.source.api;

import android.content.Context;

import com.hpplay.sdk.source.mirror.MirrorManagerFactory;
import com.hpplay.sdk.source.bean.DanmukuBean;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public class LelinkPlayer implements ILelinkPlayer {
    public static final int STATUS_FAILURE = 0;
    public static final int STATUS_SUCCESS = 1;
    private Context mContext;
    /**
     * Delegate that receives every call. It is set in the constructor and is re-resolved only by
     * setPlayerListener, and only when it is null.
     */
    private ILelinkPlayer mLelinkPlayer;

    /**
     * Tries the factory lookup first and falls back to creating a player, so repeated construction
     * can reuse a player the factory already holds.
     */
    public LelinkPlayer(Context context) {
        mContext = context;
        mLelinkPlayer = MirrorManagerFactory.getLelinkPlayer(mContext);
        if (mLelinkPlayer == null) {
            mLelinkPlayer = MirrorManagerFactory.createLelinkPlayer(mContext);
        }
    }

    /**
     * Each capability query returns the delegate's answer for the given service; nothing is cached
     * or checked here.
     */
    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo info) {
        return mLelinkPlayer.canPlayLocalPhoto(info);
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo info) {
        return mLelinkPlayer.canPlayLocalAudio(info);
    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo info) {
        return mLelinkPlayer.canPlayLocalVideo(info);
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo info) {
        return mLelinkPlayer.canPlayOnliePhoto(info);
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        return mLelinkPlayer.canPlayOnlieAudio(info);
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo info) {
        return mLelinkPlayer.canPlayOnlieVideo(info);
    }

    @Override
    public boolean canPlayScreen(LelinkServiceInfo info) {
        return mLelinkPlayer.canPlayScreen(info);
    }

    @Override
    public void start() {
        mLelinkPlayer.start();
    }

    @Override
    public void pause() {
        mLelinkPlayer.pause();
    }

    @Override
    public void resume() {
        mLelinkPlayer.resume();
    }

    @Override
    public void stop() {
        mLelinkPlayer.stop();
    }

    private void sendDanmuku(DanmukuBean danmukuBean) {
    }

    @Override
    public void addVolume() {
        mLelinkPlayer.addVolume();
    }

    @Override
    public void subVolume() {
        mLelinkPlayer.subVolume();
    }

    @Override
    public void setVolume(int volume) {
        mLelinkPlayer.setVolume(volume);
    }

    /**
     * The argument is passed through unchanged as seconds; the delegate decides how to handle
     * values outside the media length.
     */
    @Override
    public void seekTo(int seconds) {
        mLelinkPlayer.seekTo(seconds);
    }

    @Override
    public void onAdShow(AdInfo adInfo, int position) {
        mLelinkPlayer.onAdShow(adInfo, position);
    }

    @Override
    public void onAdClosed(AdInfo adInfo, int position, int duration) {
        mLelinkPlayer.onAdClosed(adInfo, position, duration);
    }

    @Override
    public void setDataSource(LelinkPlayerInfo lelinkPlayerInfo) {
        mLelinkPlayer.setDataSource(lelinkPlayerInfo);
    }

    /**
     * The varargs are forwarded as a single array, so the delegate receives the same params array
     * the caller built.
     */
    @Override
    public void sendRelevantInfo(int option, Object... params) {
        mLelinkPlayer.sendRelevantInfo(option, params);
    }

    @Override
    public boolean disConnect(LelinkServiceInfo info) {
        return mLelinkPlayer.disConnect(info);
    }

    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        return mLelinkPlayer.getConnectLelinkServiceInfos();
    }

    @Override
    public void setConnectListener(IConnectListener connectListener) {
        mLelinkPlayer.setConnectListener(connectListener);
    }

    /**
     * Repeats the constructor's two-step lookup whenever the delegate is null, so setting a
     * listener can still obtain a player after a failed construction.
     */
    @Override
    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        if (mLelinkPlayer == null) {
            mLelinkPlayer = MirrorManagerFactory.getLelinkPlayer(mContext);
        }
        if (mLelinkPlayer == null) {
            mLelinkPlayer = MirrorManagerFactory.createLelinkPlayer(mContext);
        }
        mLelinkPlayer.setPlayerListener(playerListener);
    }

    @Override
    public void connect(LelinkServiceInfo info) {
        mLelinkPlayer.connect(info);
    }

    /**
     * The delegate reference is kept after release, so later calls still reach the released
     * player.
     */
    @Override
    public void release() {
        mLelinkPlayer.release();
    }

    @Override
    public boolean isSupportDanmuku() {
        return mLelinkPlayer.isSupportDanmuku();
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener listener) {
        mLelinkPlayer.setInteractiveAdListener(listener);
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        mLelinkPlayer.setRelevantInfoListener(listener);
    }
}
