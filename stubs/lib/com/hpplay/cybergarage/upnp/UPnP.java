/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * the shared constants and the XML parser.
 */
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.xml.Parser;

public class UPnP {
    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private static Parser parser;

    public static synchronized Parser getXMLParser() {
        if (parser == null) {
            parser = new Parser();
        }
        return parser;
    }
}
