/*
 * A mutable value object that the app fills in and hands to ILelinkPlayer.setDataSource. The media
 * fields serve pushed content: url or localPath, start position, loop mode, header and asset.
 * activity, mirror audio, resolution and bit rate serve mirroring, and their defaults come from
 * ILelinkMirrorManager. Further settings go into a sparse array that maps int option keys to value
 * arrays.
 */
package com.hpplay.sdk.source.api;

import android.app.Activity;
import android.util.SparseArray;

import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;

/**
 * What to play: type 101 audio, 102 video or 103 photo (url or local file), or 2 to mirror the
 * screen of the given Activity.
 */
public class LelinkPlayerInfo {
    private int type;
    private String url;
    private String localPath;
    private int startPosition;
    private int loopMode = -1;
    private String header;
    private MediaAssetBean mediaAsset;
    /**
     * Created together with this object and never replaced, because there is no setter; callers
     * fill it in through getPlayInfoBean.
     */
    private PlayerInfoBean playInfoBean = new PlayerInfoBean();
    private Activity activity;
    private boolean mirrorAudioEnable;
    private int resolutionLevel = ILelinkMirrorManager.RESOLUTION_AUTO;
    private int bitRateLevel = ILelinkMirrorManager.BITRATE_MID;
    /**
     * SparseArray maps int keys without boxing them; setting a key again keeps only the latest
     * values.
     */
    private SparseArray<Object[]> options = new SparseArray<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * url and localPath are stored separately, and this class does not choose between them.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * -1 means no loop mode was chosen.
     */
    public int getLoopMode() {
        return loopMode;
    }

    public void setLoopMode(int loopMode) {
        this.loopMode = loopMode;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public MediaAssetBean getMediaAsset() {
        return mediaAsset;
    }

    public void setMediaAsset(MediaAssetBean mediaAsset) {
        this.mediaAsset = mediaAsset;
    }

    public PlayerInfoBean getPlayInfoBean() {
        return playInfoBean;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isMirrorAudioEnable() {
        return mirrorAudioEnable;
    }

    public void setMirrorAudioEnable(boolean mirrorAudioEnable) {
        this.mirrorAudioEnable = mirrorAudioEnable;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public int getBitRateLevel() {
        return bitRateLevel;
    }

    public void setBitRateLevel(int bitRateLevel) {
        this.bitRateLevel = bitRateLevel;
    }

    /**
     * Option 65542 carries the receiver's screen code as its first value.
     */
    public void setOption(int key, Object... values) {
        // Stores the varargs array itself. setOption(k) with no values stores an empty array,
        // which getOption then reads as null.
        options.put(key, values);
    }

    /**
     * The first value set for the key, or null when none was set.
     */
    public Object getOption(int key, Object... defaults) {
        Object[] values = options.get(key);
        // Only the first value comes back: after setOption(7, 3, "x"), getOption(7) returns 3.
        return values == null || values.length == 0 ? null : values[0];
    }
}
