package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.AdInfo;

/**
 * @Description:获取广告条状态和信息的监听接口
 */
public interface InteractiveAdListener {

    /**
     * @Description:广告条加载成功
     */
    void onAdLoaded(AdInfo info);

}
