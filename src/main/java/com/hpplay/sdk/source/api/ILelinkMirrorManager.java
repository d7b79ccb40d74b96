package com.hpplay.sdk.source.api;

import android.app.Activity;

import com.hpplay.sdk.source.browse.info.BrowserInfo;

/**
 * Resolution levels use 1 to 3 and bitrate levels use 4 to 6. Because the ranges do not overlap, a
 * level value shows which setter it belongs to.
 */
public interface ILelinkMirrorManager {
    /**
     * 画质比例 自动
     */
    int RESOLUTION_AUTO = 3;
    /**
     * 画质比例 高
     */
    int RESOLUTION_HIGH = 1;
    /**
     * 画质比例 中
     */
    int RESOLUTION_MID = 2;
    /**
     * 画质比特率 高
     */
    int BITRATE_HIGH = 4;
    /**
     * 画质比特率 中
     */
    int BITRATE_MID = 5;
    /**
     * 画质比特率 低
     */
    int BITRATE_LOW = 6;

    /**
     * 开启镜像
     */
    void startMirror(Activity activity, BrowserInfo service);

    /**
     * 停止镜像
     */
    void stopMirror();

    /**
     * 设置资源的url
     */
    void setUri(String uri);

    /**
     * 投屏码
     */
    void setScreenCode(String code);

    /**
     * 视频分辨率之间的切换RESOLUTION_AUTO RESOLUTION_HIGH RESOLUTION_MID
     */
    void setResolutionLevel(int level);

    /**
     * 视频码率之间的切换 BITRATE_HIGH BITRATE_MID BITRATE_LOW
     */
    void setBitrateLevel(int level);

    /**
     * 是否录音
     */
    void setAudioEnable(boolean isVideoAudio);

    /**
     * 设置接收端SessionId
     */
    void setSessionId(String sessionId);

    /**
     * 设置Player回调
     */
    void setPlayerListener(ILelinkPlayerListener listener);

    /**
     * 释放资源
     */
    void release();
}
