/*
 * Receives the receiver lists that browsing finds, with a code telling whether browsing ran.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {
    /**
     * @param resultCode 1 with the online receivers, -1 when browsing is not activated
     */
    void onBrowse(int resultCode, List<LelinkServiceInfo> list);
}
