/*
 * A plain holder turned into JSON by field name. id and name are fixed at construction, and uri is
 * set later.
 */
package com.hpplay.sdk.source.bean;

/**
 * Media asset description the app attaches to a push, sent as relevant info option 2 (JSON).
 */
public class MediaAssetBean {
    private String id;
    private String name;
    private String uri;

    public MediaAssetBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
