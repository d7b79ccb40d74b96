/*
 * Callback interface through which a player reports seek completion, loading, pause, start, stop,
 * volume, completion and position changes, plus info and errors as integer pairs. It also holds
 * the integer constants for those reports: push codes sit in the 2100xx range and mirroring codes
 * in the 2110xx range, each grouped by tens.
 */
package com.hpplay.sdk.source.api;

public interface ILelinkPlayerListener {
    int PUSH_INFO_VERSION = 0X0001;
    /**
     * Push failure codes, 210001 to 210040; INIT, PAUSE, STOP and RESUME step by tens from 210000.
     */
    int PUSH_ERRROR_FILE_NOT_EXISTED = 210001;
    int PUSH_ERROR_IMAGE = 210002;
    int PUSH_ERROR_IM_UNSUPPORTED_MIMETYPE = 210003;
    int PUSH_ERROR_IM_OFFLINE = 210004;

    int PUSH_ERROR_PLAY = 210010;
    int PUSH_ERROR_IO = 210011;
    int PUSH_ERROR_NOT_RESPONSED = 210012;
    int PUSH_ERROR_DISCONNECT = 210013;

    int PUSH_ERROR_INIT = 210000;
    int PUSH_ERROR_PAUSE = 210020;
    int PUSH_ERROR_STOP = 210030;
    int PUSH_ERROR_RESUME = 210040;
    int PUSH_INFO_TRANS_DATA = 0x0000;

    //Screen mirror
    int MIRROR_ERROR_REJECT_PERMISSION = 211002;
    /**
     * Mirroring failure codes in the 2110xx range, kept apart from the push range above.
     */
    int MIRROR_ERROR_UNSUPPORTED = 211001;
    int MIRROR_ERROR_ACTIVITY_NULL = 211003;
    int MIRROR_ERROR_DEVICE_UNSUPPORTED = 211004;

    //send relevant info
    int RELEVANCE_ERROR = -1;
    /**
     * Values for the relevant-info option; an IRelevantInfoListener reports one back alongside the
     * reply.
     */
    int RELEVANCE_PLAY_INFO = 1;
    int RELEVANCE_APP_INFO = 1;
    int RELEVANCE_MEDIAASSET = 2;
    int RELEVANCE_HARASS = 3;
    int RELEVANCE_CONNECT = 4;
    int RELEVANCE_LEBO_DATA = 100;
    int RELEVANCE_DATA = 10000;
    int RELEVANCE_DATA_UNSUPPORTED = 22100;

    int MIRROR_ERROR_GET_PORT = 211011;
    int MIRROR_ERROR_INIT = 211000;
    int MIRROR_ERROR_PREPARE = 211010;
    int MIRROR_ERROR_GET_INFO = 211012;
    int MIRROR_ERROR_PREPARE_ENCODE = 211013;
    int MIRROR_ERROR_CODEC = 211020;
    int MIRROR_ERROR_ANNOUNCE = 211021;
    int MIRROR_ERROR_SETUP = 211022;
    int MIRROR_ERROR_RECORD = 211023;
    int MIRROR_ERROR_GET_PARAMTER = 211024;
    int MIRROR_ERROR_SET_PARAMTER = 211025;
    int NEED_SCREENCODE = 211026;

    int GRAP_UNSUPPORTED = 211027;

    /**
     * Reports a finished seek with the progress value the player passes.
     */
    void onSeekComplete(int progress);

    void onInfo(int type, int extra);

    void onError(int type, int errcode);

    void onLoading();

    void onPause();

    void onStart();

    void onStop();

    void onVolumeChanged(float persent);

    void onCompletion();

    /**
     * Supplies the total duration together with the current position.
     */
    void onPositionUpdate(long duration, long position);
}
