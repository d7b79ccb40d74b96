/*
 * Receiver stand-in part (not a rebuilt product): the DNS-SD advertisement of the receiver on
 * 127.0.0.1, with the TXT keys the SDK reads, and the receiver's QR text (the form QRCodeParser
 * reads). It answers DNS-SD queries through JmDNS, which prints nothing per query.
 */
package com.hpplay.standin.receiver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DnsSdAdvertiser {
    /** The service type LelinkSearchSession browses. */
    static final String SERVICE_TYPE = "_lelink._tcp.local.";
    private static final String CHANNEL = "standin-1.0";

    private final ReceiverStandIn receiver;
    private JmDNS jmdns;

    public DnsSdAdvertiser(ReceiverStandIn receiver) {
        this.receiver = receiver;
    }

    /** The TXT record: every Lelink port is the one LelinkServer port. */
    static Map<String, String> txt(ReceiverStandIn receiver) {
        String port = String.valueOf(receiver.lelink.getPort());
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("airplay", port);
        txt.put("raop", port);
        txt.put("lelinkport", port);
        txt.put("remote", port);
        txt.put("channel", CHANNEL);
        txt.put("vv", receiver.options.vv);
        txt.put("htv", receiver.options.screenCode != null ? "2" : "0");
        txt.put("atv", "0");
        txt.put("u", receiver.options.uid);
        return txt;
    }

    public void start() throws IOException {
        jmdns = JmDNS.create(InetAddress.getByName(receiver.options.host), "standin-receiver");
        ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, receiver.options.name, receiver.lelink.getPort(),
                0, 0, txt(receiver));
        jmdns.registerService(info);
        ReceiverStandIn.log("dns-sd advertised " + receiver.options.name + " " + SERVICE_TYPE + " "
                + receiver.options.host + ":" + receiver.lelink.getPort() + " " + txt(receiver));
    }

    public void stop() {
        if (jmdns == null) {
            return;
        }
        try {
            // close() also unregisters the service (goodbye packets).
            jmdns.close();
        } catch (IOException e) {
            ReceiverStandIn.log("dns-sd close failed: " + e);
        }
        jmdns = null;
    }

    /** The text a receiver shows as its QR code, in the form QRCodeParser reads. */
    public static String qrText(ReceiverStandIn receiver) {
        StringBuilder text = new StringBuilder("lelink://receiver?");
        text.append("name=").append(encode(receiver.options.name));
        text.append("&ip=").append(encode(receiver.options.host));
        text.append("&port=").append(receiver.lelink.getPort());
        for (Map.Entry<String, String> e : txt(receiver).entrySet()) {
            text.append('&').append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return text.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
