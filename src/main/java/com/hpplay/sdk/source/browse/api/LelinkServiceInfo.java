/*
 * Merges what several discovery paths report about one receiver into a single entry. Each
 * BrowserInfo is stored under its type, so a receiver seen by both Lelink and DLNA becomes one
 * entry holding two infos. Name and uid keep the first non-empty value they are given, while the
 * IP prefers local discovery over cloud data.
 */
package com.hpplay.sdk.source.browse.api;

import android.text.TextUtils;

import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * One receiver, merged from what each kind of discovery found: its BrowserInfos keyed by their
 * type (1 Lelink, 3 DLNA, 4 cloud). Entries sort by name, then IP.
 */
public class LelinkServiceInfo implements Comparable<LelinkServiceInfo> {
    private String name;
    private String ip;
    private String uid;
    private boolean connect;
    /**
     * A TreeMap keeps types in ascending order, so getTypes lists Lelink before DLNA before IM,
     * whatever order they arrived in.
     */
    private Map<Integer, BrowserInfo> browserInfos = new TreeMap<>();

    public LelinkServiceInfo() {
    }

    public LelinkServiceInfo(BrowserInfo info) {
        updateByBroserInfo(info);
    }

    /**
     * Takes the info under its type, replacing an older one of the same type. Name and uid are
     * filled when still empty; a local (non-cloud) info also brings the current IP.
     */
    public void updateByBroserInfo(BrowserInfo info) {
        if (info == null) {
            return;
        }
        browserInfos.put(info.getType(), info);
        if (TextUtils.isEmpty(name)) {
            name = info.getName();
        }
        if (TextUtils.isEmpty(uid)) {
            uid = info.getUid();
        }
        if (!TextUtils.isEmpty(info.getIp()) && (TextUtils.isEmpty(ip) || info.getType() != BrowserInfo.TYPE_IM)) {
            ip = info.getIp();
        }
    }

    /**
     * A receiver already known is seen again: its info of that type is marked online, or taken
     * as new when this entry has none of that type.
     */
    public void updateByAliveBroserInfo(BrowserInfo info) {
        BrowserInfo known = browserInfos.get(info.getType());
        if (known == null) {
            updateByBroserInfo(info);
        } else {
            known.setOnLine(true);
        }
    }

    /**
     * Fills this entry from one device of the cloud list, {"u": uid, "name": name}, as a cloud
     * (type 4) info.
     */
    public void updateBySyncJSONObject(JSONObject tv) {
        if (tv == null) {
            return;
        }
        BrowserInfo info = new BrowserInfo(Constant.CREATE_TYPE_LOCAL, BrowserInfo.TYPE_IM);
        // A missing key gives null. Because updateByBroserInfo only fills empty fields, a null
        // never clears a name or uid that is already set.
        info.setUid(tv.optString("u", null));
        info.setName(tv.optString("name", null));
        info.getExtras().put("u", info.getUid());
        updateByBroserInfo(info);
    }

    public Map<Integer, BrowserInfo> getBrowserInfos() {
        return browserInfos;
    }

    /**
     * True as soon as one info of any type is online. An entry with no infos is offline.
     */
    public boolean isOnLine() {
        for (BrowserInfo info : browserInfos.values()) {
            if (info.isOnLine()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The discovery kinds this entry holds, e.g. "Lelink,DLNA", or just "DLNA".
     */
    public String getTypes() {
        StringBuilder types = new StringBuilder();
        for (Integer type : browserInfos.keySet()) {
            if (types.length() > 0) {
                types.append(",");
            }
            switch (type) {
                case BrowserInfo.TYPE_LELINK:
                    types.append("Lelink");
                    break;
                case BrowserInfo.TYPE_DLNA:
                    types.append("DLNA");
                    break;
                case BrowserInfo.TYPE_IM:
                    types.append("IM");
                    break;
                default:
                    // An unknown type is written as its number: types 1 and 2 give "Lelink,2".
                    types.append(type);
                    break;
            }
        }
        return types.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    @Override
    public int compareTo(LelinkServiceInfo other) {
        // String.valueOf turns a null name or IP into the text "null", so null fields sort as that
        // word instead of throwing. Names compare ignoring case and IPs compare exactly, so "tv"
        // and "TV" tie and fall through to IP order.
        int byName = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
        return byName != 0 ? byName : String.valueOf(ip).compareTo(String.valueOf(other.ip));
    }

    @Override
    public String toString() {
        return "LelinkServiceInfo{name=" + name + ", ip=" + ip + ", uid=" + uid + ", types=" + getTypes() + "}";
    }
}
