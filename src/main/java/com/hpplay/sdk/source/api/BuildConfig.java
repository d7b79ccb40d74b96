package com.hpplay.sdk.source.api;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.hpplay.sdk.source.api";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 31503;
    public static final String VERSION_NAME = "3.15.3-2018-12-25-16-36";
    public static final String COMMIT_ID = "9f8f160";
}
