/*
 * Has setters only, and every field is optional. Unset fields keep Java defaults: null for the
 * strings and 0 for manifestVer and loopMode, not the -1 that LelinkPlayerInfo uses for "no loop
 * mode".
 */
package com.hpplay.sdk.source.bean;

/**
 * Play information sent to the receiver as relevant info option 1 (serialised as JSON).
 */
public class PlayerInfoBean {
    private String header;
    private int manifestVer;
    private String sessionId;
    private int loopMode;
    private String uri;

    public void setHeader(String header) {
        this.header = header;
    }

    public void setManifestVer(int manifestVer) {
        this.manifestVer = manifestVer;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLoopMode(int loopMode) {
        this.loopMode = loopMode;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
