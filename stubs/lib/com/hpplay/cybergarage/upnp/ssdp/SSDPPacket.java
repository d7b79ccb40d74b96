/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * one SSDP datagram (an M-SEARCH answer or a NOTIFY) and its headers.
 */
package com.hpplay.cybergarage.upnp.ssdp;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class SSDPPacket {
    private final String data;
    private final String firstLine;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SSDPPacket(byte[] buf, int length) {
        data = new String(buf, 0, length, StandardCharsets.UTF_8);
        String[] lines = data.split("\r?\n");
        firstLine = lines.length > 0 ? lines[0].trim() : "";
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    /** The whole datagram as text. */
    public String getData() {
        return data;
    }

    public String getHeaderValue(String name) {
        String v = headers.get(name);
        return v == null ? "" : v;
    }

    /** True for an answer to M-SEARCH ("HTTP/1.1 200 OK"). */
    public boolean isSearchResponse() {
        return firstLine.startsWith("HTTP/");
    }

    public String getLocation() {
        return getHeaderValue("LOCATION");
    }

    @Override
    public String toString() {
        return data;
    }
}
