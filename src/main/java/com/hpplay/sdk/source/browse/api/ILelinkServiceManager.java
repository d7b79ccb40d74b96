/*
 * Entry point for finding receivers: browsing by kind, adding receivers from a pin code or QR
 * text, and keeping or removing entries. Options and actions are passed by integer key with
 * variable arguments. Results arrive through IBrowseListener, IPinCodeListener and
 * IQRCodeListener; only the generic option and action calls return an Object.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface ILelinkServiceManager {
    void addPinCodeServiceInfo(String pinCode, IPinCodeListener listener);

    void addQRServiceInfo(String qrCode, IQRCodeListener listener);

    /**
     * @param browserType 1 Lelink, 3 DLNA, 4 cloud, any other value all kinds
     */
    void browse(int browserType);

    void deleteRemoteServiceInfo(LelinkServiceInfo... serviceInfos);

    List<LelinkServiceInfo> getLelinkServiceInfos();

    Object getOption(int key, Object... values);

    void onBrowseListGone();

    void onPushButtonClick();

    Object performAction(int key, Object... values);

    void release();

    void removeLocalServiceInfo(LelinkServiceInfo serviceInfo);

    void setDebug(boolean enableTrace);

    void setLelinkSetting(LelinkSetting setting);

    void setOnBrowseListener(IBrowseListener listener);

    Object setOption(int key, Object... values);

    void stopBrowse();
}
