/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * receives each answer to an M-SEARCH the ControlPoint sent.
 */
package com.hpplay.cybergarage.upnp.device;

import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {
    void deviceSearchResponseReceived(SSDPPacket packet);
}
