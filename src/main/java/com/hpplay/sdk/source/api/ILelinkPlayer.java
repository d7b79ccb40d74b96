/*
 * Defines the sender-side player. It covers per-receiver capability checks for local and online
 * media and screen mirroring, connecting and disconnecting receivers, playback and volume control,
 * and ad and relevant-info hooks. It also registers listeners for connection, playback,
 * interactive ads and relevant info. setDataSource takes a LelinkPlayerInfo that describes what to
 * play. The interface itself fixes no order of calls.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface ILelinkPlayer {
    boolean canPlayLocalPhoto(LelinkServiceInfo info);

    boolean canPlayLocalAudio(LelinkServiceInfo info);

    boolean canPlayLocalVideo(LelinkServiceInfo info);

    boolean canPlayOnliePhoto(LelinkServiceInfo info);

    boolean canPlayOnlieAudio(LelinkServiceInfo info);

    boolean canPlayOnlieVideo(LelinkServiceInfo info);

    boolean canPlayScreen(LelinkServiceInfo info);

    void start();

    void pause();

    void resume();

    void stop();

    void addVolume();

    void subVolume();

    void setVolume(int volume);

    void seekTo(int seconds);

    void onAdShow(AdInfo adInfo, int position);

    void onAdClosed(AdInfo adInfo, int position, int duration);

    void setDataSource(LelinkPlayerInfo lelinkPlayerInfo);

    void sendRelevantInfo(int option, Object... params);

    boolean disConnect(LelinkServiceInfo info);

    List<LelinkServiceInfo> getConnectLelinkServiceInfos();

    void setConnectListener(IConnectListener connectListener);

    void setPlayerListener(ILelinkPlayerListener playerListener);

    void connect(LelinkServiceInfo info);

    void release();

    boolean isSupportDanmuku();

    void setInteractiveAdListener(InteractiveAdListener listener);

    void setRelevantInfoListener(IRelevantInfoListener listener);
}
