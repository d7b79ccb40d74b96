/*
 * Wraps one text and turns it into JSON with Gson; under Gson's default settings a null content is
 * left out.
 */
package com.hpplay.sdk.source.bean;

import com.google.gson.Gson;

/**
 * One bullet comment shown over the receiver's playback.
 */
public class DanmukuBean {
    private String content;

    public DanmukuBean(String content) {
        this.content = content;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
