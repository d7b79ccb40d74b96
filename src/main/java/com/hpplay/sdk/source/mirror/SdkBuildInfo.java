/*
 * Holds compile-time build constants for this module: package name, build type, flavor, version
 * code and name, commit id and a debug flag.
 */
package com.hpplay.sdk.source.mirror;

public final class SdkBuildInfo {
    public static final String PACKAGE_NAME = "com.hpplay.sdk.source.mirror";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 31503;
    public static final String VERSION_NAME = "3.15.3-2018-12-25-16-35";
    public static final String GIT_COMMIT = "9f8f160";
    public static final boolean DEBUG = false;
}
