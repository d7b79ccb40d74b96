/*
 * Holds the app's identity for the SDK. The key and secret are fixed at construction. The app
 * version and user id are optional, stay null until set, and can be set at any time afterwards.
 */
package com.hpplay.sdk.source.browse.api;

/**
 * The app's credentials for the SDK; appKey and appSecret are required.
 */
public class LelinkSetting {
    private String appKey;
    private String appSecret;
    private String appVersion;
    private String userId;

    public LelinkSetting(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
