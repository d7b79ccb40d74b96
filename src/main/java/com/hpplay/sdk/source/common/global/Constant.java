/*
 * Holds shared constant values: protocol version strings, receiver version thresholds, JSON
 * response keys, and integer or string codes for device creation type, link type, connection type,
 * encryption mode, handshake result and media type. Nothing here is computed; other code compares
 * its own values against these.
 */
package com.hpplay.sdk.source.common.global;

public class Constant {
    /**
     * 长连接，协议版本
     */
    public static final String AUTH_PROTOCOL_VER = "1.1";
    /**
     * 广告协议，协议版本
     */
    public static final String AD_PROTOCOL_VER = "3.0";
    /**
     * 状态统计，协议版本
     */
    public static final String DATAREPORT_PROTOCOL_VER = "2.1";

    /**
     * 三方监控，协议版本
     */
    public static final String VER_3RD_MONITOR_PROTOCOL = "1.0";

    //新协议版本要求
    public static final String SUPPORT_NEW_LELINK_PROTOCOL_VERSION_NUM = "5.5";  //最低5.5版本才支持新协议
    /**
     * Version thresholds are kept as strings, so a caller must parse them or compare them as text
     * before treating "5.0" as lower than "5.5".
     */
    public static final String SUPPORT_LOW_RECEIVER_APK_VERSION_NUM = "5.0";  //接收端最低版本
    /**
     * The trailing dot makes this a prefix for a starts-with check: it matches "3.2" but not
     * "30.1".
     */
    public static final String SUPPORT_LOW_RECEIVER_APK_VERSION_NUM_1 = "3."; //低版本(3.x)接收端
    public static final String SOURCE_TYPE_ANDROID = "100";
    public static final String KEY_CT = "YOUR_KEY";


    public static final String DEBUG_FILE_NAME = "acme_debug";
    public static final String VALUE_SUCCESS = "success";
    public static final String KEY_MSG = "msg";
    public static final String KEY_STATUS = "status";
    public static final String KEY_DATA = "data";
    /**
     * The colon is part of the value, so a contains() test matches only a header name followed
     * directly by a colon, and the match is case-sensitive.
     */
    public static final String CONTENT_LENGTH = "Content-Length:";
    public static final String EXTRA_REPORT_PUSH_DEVICE = "extra_report_push_device";
    /**
     * Creation types are the consecutive codes 0 to 3, one per way a device entry can be created.
     */
    public static final int CREATE_TYPE_BROWSE = 0;
    public static final int CREATE_TYPE_QRCODE = 1;
    public static final int CREATE_TYPE_LOCAL = 2;
    public static final int CREATE_TYPE_PIN_CODE = 3;
    /**
     * Being negative, this value cannot collide with the positive link codes 1, 3, 4 and 5
     * declared in this class.
     */
    public static final int LINK_TYPE_NONE = -2500;
    public static final int LINK_TYPE_LELINK = 1;
    public static final int LINK_TYPE_NEW_LELINK = 5;
    //公网连接
    public static final int LINK_TYPE_PUBLIC = 4;
    //DLNA协议
    public static final int LINK_TYPE_DLNA = 3;
    /**
     * Http连接
     */
    public static final int CONNECT_TYPE_HTTP = 1;
    /**
     * tcp连接
     */
    public static final int CONNECT_TYPE_TCP = 0;
    /**
     * 不加密
     */
    public static final String ENCRYPT_NORMAL = "0";
    /**
     * 固定码
     */
    public static final String ENCRYPT_FIXED_CODE = "1";
    /**
     * 随机码
     */
    public static final String ENCRYPT_RANDOM_CODE = "2";
    //连接不加密
    public static final String CONNECTION_NORMAL = "0";
    //ed25519 加密
    public static final String CONNECTION_ENCRYPT_ED25519 = "1";
    //投屏码加密
    public static final String CONNECTION_ENCRYPT_SCREENCODE = "2";
    //新协议适配vv
    public static final String NEW_LELINK_TEST_VV = "1";
    /**
     * Several string code groups here reuse "0", "1" and "2", so a value's meaning depends on
     * which field carries it.
     */
    public static final String NEW_LELINK_VV = "2";
    //握手成功
    public static final int AUTH_SUCCESS = 1;
    //握手失败
    public static final int AUTH_ERROR = -1;
    /**
     * Media types use the range 101 to 104, apart from the small link and creation codes, so
     * values from different groups are not confused.
     */
    public static final int MIME_TYPE_AUDIO = 101;
    public static final int MIME_TYPE_VIDEO = 102;
    public static final int MIME_TYPE_PICTURE = 103;
    public static final int MIME_TYPE_PPT = 104;
    public static final String KEY_SESSION_ID = "key_session_id";


}
