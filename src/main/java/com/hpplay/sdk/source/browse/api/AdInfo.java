/*
 * Plain holder for one interactive ad that InteractHandler builds from the ad server's answer. Its
 * creative id, media URL, duration and proof id are set only in the constructor and read back
 * through getters.
 */
package com.hpplay.sdk.source.browse.api;

/**
 * An interactive ad the cloud offers while casting, as the ad listener receives it.
 */
public class AdInfo {
    private int creativeId;
    private String url;
    private int duration;
    private String proofId;

    public AdInfo(int creativeId, String url, int duration, String proofId) {
        this.creativeId = creativeId;
        this.url = url;
        this.duration = duration;
        this.proofId = proofId;
    }

    public int getCreativeId() {
        return creativeId;
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    public String getProofId() {
        return proofId;
    }
}
