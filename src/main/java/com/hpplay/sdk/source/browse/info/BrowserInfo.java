/*
 * Carries one discovered receiver between components and across processes. The constructor fixes
 * createType and type, and the setters fill in the address, online state and extras as discovery
 * learns them. The Parcel constructor and writeToParcel convert the entry to and from a Parcel,
 * and CREATOR is how Android rebuilds it on the other side.
 */
package com.hpplay.sdk.source.browse.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One receiver as one kind of discovery sees it: type 1 Lelink (DNS-SD), 3 DLNA (SSDP) or 4 the
 * cloud channel. The extras hold what that discovery learnt (TXT keys, DLNA location ...).
 */
public class BrowserInfo implements Parcelable {
    public static final int TYPE_LELINK = 1;
    public static final int TYPE_DLNA = 3;
    public static final int TYPE_IM = 4;

    private int createType;
    private int type;
    private String name;
    private String ip;
    private String uid;
    private int port;
    /**
     * A new entry counts as online until setOnLine(false); in a Parcel this travels as 1 or 0.
     */
    private boolean onLine = true;
    /**
     * Never null: setExtras replaces null with an empty map, and getExtras returns this same map,
     * so changes made through it change the entry.
     */
    private Map<String, String> extras = new HashMap<>();

    /**
     * @param createType how the entry was made, Constant.CREATE_TYPE_*
     * @param type       the discovery kind, TYPE_*
     */
    public BrowserInfo(int createType, int type) {
        this.createType = createType;
        this.type = type;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected BrowserInfo(Parcel in) {
        createType = in.readInt();
        type = in.readInt();
        name = in.readString();
        ip = in.readString();
        uid = in.readString();
        port = in.readInt();
        onLine = in.readInt() == 1;
        // The extras follow as a count and then alternating key and value strings, e.g. 2 then k1,
        // v1, k2, v2.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            extras.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(createType);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeString(uid);
        dest.writeInt(port);
        dest.writeInt(onLine ? 1 : 0);
        // Pairs go out in the map's iteration order, which the reader doesn't rely on because it
        // only puts them back into a map.
        dest.writeInt(extras.size());
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BrowserInfo> CREATOR = new Creator<BrowserInfo>() {
        @Override
        public BrowserInfo createFromParcel(Parcel in) {
            return new BrowserInfo(in);
        }

        @Override
        public BrowserInfo[] newArray(int size) {
            return new BrowserInfo[size];
        }
    };

    public int getType() {
        return type;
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

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        // The given map itself is kept, not a copy, so later changes by the caller show up here.
        this.extras = extras == null ? new HashMap<String, String>() : extras;
    }

    @Override
    public String toString() {
        // createType and onLine are left out of this text.
        return "BrowserInfo{type=" + type + ", name=" + name + ", ip=" + ip + ", uid=" + uid
                + ", port=" + port + ", extras=" + extras + "}";
    }
}
