/*
 * Turns receiver QR text into a LelinkServiceInfo without any network call. parse wraps
 * toServiceInfo so that every failure, from a malformed URI to a non-numeric port, is logged and
 * delivered as null. The listener is called synchronously in both cases. findExisting lets a
 * caller reuse an entry already in its list instead of the new one.
 */
package com.hpplay.sdk.source.browse.impl;

import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a receiver's QR text, a plain URL whose query carries what a connect needs:
 * lelink://receiver?name=TV&ip=192.168.1.5&u=10001&port=7000&airplay=7000&raop=7000&lelinkport=7000&remote=7000&channel=x&vv=2&htv=0&atv=0
 * (values URL-encoded). name, ip and port are the receiver's; every other parameter is one of
 * its DNS-SD TXT keys and becomes an extra of the type 1 BrowserInfo.
 */
public class QRCodeParser {
    private static final String TAG = "QRCodeParser";
    private static final String SCHEME = "lelink";

    public interface QRParseListener {
        /**
         * @param info the receiver the text names, or null when the text can't be parsed
         */
        void onParse(LelinkServiceInfo info);
    }

    public static void parse(String qrText, QRParseListener listener) {
        LelinkServiceInfo info = null;
        try {
            info = toServiceInfo(qrText);
        } catch (Exception e) {
            LeLog.w(TAG, "parse failed: " + qrText, e);
        }
        if (listener != null) {
            listener.onParse(info);
        }
    }

    private static LelinkServiceInfo toServiceInfo(String qrText) throws Exception {
        if (TextUtils.isEmpty(qrText)) {
            return null;
        }
        URI uri = new URI(qrText.trim());
        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getRawQuery())) {
            LeLog.w(TAG, "not a receiver QR text: " + qrText);
            return null;
        }
        Map<String, String> params = new HashMap<>();
        // Splitting the raw query before decoding keeps an encoded %26 inside a value from
        // breaking its pair. Pairs without '=' or starting with it are skipped, and a repeated key
        // keeps its last value.
        for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // name, ip and port are removed so they do not end up in the extras; airplay below is only
        // read and stays.
        String name = params.remove("name");
        String ip = params.remove("ip");
        String portText = params.remove("port");
        if (TextUtils.isEmpty(portText)) {
            // Without a port, the airplay port is used: airplay=7000 with no port gives 7000.
            portText = params.get("airplay");
        }
        // A non-numeric port throws NumberFormatException, which parse catches, so the listener
        // gets null. A port of 0 or below is rejected next.
        int port = TextUtils.isEmpty(portText) ? 0 : Integer.parseInt(portText);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(ip) || port <= 0) {
            LeLog.w(TAG, "QR text lacks name, ip or port: " + qrText);
            return null;
        }
        BrowserInfo browserInfo = new BrowserInfo(Constant.CREATE_TYPE_QRCODE, BrowserInfo.TYPE_LELINK);
        browserInfo.setName(name);
        browserInfo.setIp(ip);
        browserInfo.setPort(port);
        // The uid is null when the text has no u; "u" itself stays in the extras.
        browserInfo.setUid(params.get("u"));
        browserInfo.setExtras(params);
        return new LelinkServiceInfo(browserInfo);
    }

    /**
     * The entry of the list that is the same receiver (BrowserManager.isSameService). Null when
     * there is none.
     */
    public static LelinkServiceInfo findExisting(LelinkServiceInfo info, List<LelinkServiceInfo> infos) {
        if (info == null || infos == null) {
            return null;
        }
        for (LelinkServiceInfo item : infos) {
            if (BrowserManager.isSameService(item, info)) {
                return item;
            }
        }
        return null;
    }
}
