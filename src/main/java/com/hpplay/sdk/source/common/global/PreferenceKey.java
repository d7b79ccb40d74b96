package com.hpplay.sdk.source.common.global;

/**
 * 配置key
 */
public interface PreferenceKey {
    /**
     * 唯一码校验
     */
    String KEY_SDK_VERIFY = "sdk_verify";
    /**
     * 登录参数
     */
    String KEY_LOGIN_PARAMS = "key_login_params";
    /**
     * 登录参数时间
     */
    String KEY_LOGIN_PARAMS_TIME = "key_login_params_time";
    /**
     * 本地服务配置
     */
    String KEY_LOCAL_SERVICE_CONFIG = "key_local_service_config";
}
