/*
 * Callback interface that a discovery adapter calls with BrowserInfo entries as receivers appear,
 * stay or disappear.
 */
package com.hpplay.sdk.source.browse.listener;

import com.hpplay.sdk.source.browse.info.BrowserInfo;

/**
 * What a discovery adapter reports about the receivers it sees.
 */
public interface BrowseServiceListener {
    void serviceAdded(BrowserInfo info);

    void serviceRemoved(BrowserInfo info);

    /**
     * A receiver already reported is still there.
     */
    void serviceAlive(BrowserInfo info);
}
