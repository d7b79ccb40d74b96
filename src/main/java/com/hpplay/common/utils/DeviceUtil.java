/*
 * Collects device identifiers and network facts: MAC and IP addresses, Android ID, CPU serial,
 * IMEI, root hints, core count, system properties and Bluetooth name. A MAC lookup goes through
 * three tiers: the static sMAC cache, then the value stored in Preference, then hardware. For
 * hardware, the active network type picks eth0 or wlan0, and the address comes from the sysfs file
 * or, failing that, from NetworkInterface. The public getMac and getUniqueMac write a real result
 * back to both the cache and Preference, so later calls skip the hardware read. Several helpers
 * run shell commands and fall back to an empty string on error.
 */
package com.hpplay.common.utils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.hpplay.sdk.source.common.store.Preference;

import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * An all-zero address from sysfs or NetworkInterface is treated as no address and triggers the
     * next fallback.
     */
    private static final String INVALID_MAC = "00:00:00:00:00:00";

    /**
     * Placeholder that getMacAddr returns when no real address is found; neither getMac nor
     * getUniqueMac caches it.
     */
    private static final String COUNTERFEIT_MAC = "02:00:00:00:00:00";

    /**
     * Source codes accepted by getPermissionDid: 0 and 1 read wlan0, 2 reads eth0, and 3 and 4
     * yield an empty string.
     */
    public static final int DID_TYPE_DEFAULT = 0;

    public static final int DID_TYPE_WIFI = 1;

    public static final int DID_TYPE_ETHERNET = 2;

    public static final int DID_TYPE_CPUID = 3;

    public static final int DID_TYPE_OPTION = 4;

    /**
     * Process-wide MAC cache shared by the MAC getters. Empty means not yet resolved; once it is
     * set, getOriginalMac returns it without touching Preference or hardware.
     */
    private static String sMAC = "";

    /**
     * Returns the resolved MAC even when it is the placeholder, but caches and persists only a
     * non-empty, non-placeholder value.
     */
    public static String getMac(Context context) {
        String mac = getOriginalMac(context);
        if (!TextUtils.isEmpty(mac) && !COUNTERFEIT_MAC.equals(mac)) {
            sMAC = mac;
            Preference.getInstance(context).setDeviceMac(mac);
        }
        return mac;
    }

    /**
     * Strips colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and null becomes "".
     */
    public static String getMacNoneColon(Context context) {
        String mac = getMac(context);
        if (mac != null) {
            mac = mac.replace(":", "");
        } else {
            mac = "";
        }
        return mac;
    }

    /**
     * Unlike getMac, this turns the placeholder into a per-device value derived from the last IPv4
     * octet, so devices that share the placeholder can still be told apart. The derived value is
     * not cached.
     */
    public static String getUniqueMac(Context context) {
        String mac = getOriginalMac(context);
        if (TextUtils.isEmpty(mac)) {
            return mac;
        }
        // 伪MAC地址校验
        if (COUNTERFEIT_MAC.equals(mac)) {
            String ip = getIPAddress(context);
            if (TextUtils.isEmpty(ip)) {
                return mac;
            }
            String[] octets = ip.split("\\.");
            if (octets.length <= 0) {
                return mac;
            }
            String lastOctet = FormatUtil.numPreAddZero("000", octets[octets.length - 1]);
            if (!TextUtils.isEmpty(lastOctet)) {
                char[] digits = lastOctet.toCharArray();
                // lastOctet needs at least three characters. If lastOctet is "057", the result is
                // "02:00:00:00:00:57".
                mac = String.format(Locale.getDefault(), "02:00:00:00:0%s:%s%s", digits[0], digits[1], digits[2]);
            }
        } else {
            // A real MAC is cached and persisted here, as in getMac.
            sMAC = mac;
            Preference.getInstance(context).setDeviceMac(mac);
        }
        return mac;
    }

    public static String getUniqueMacNoneColon(Context context) {
        String mac = getUniqueMac(context);
        if (mac != null) {
            mac = mac.replace(":", "");
        } else {
            mac = "";
        }
        return mac;
    }

    /**
     * The lookup order is cache, then Preference, then hardware. The result is "" when there is no
     * connected network or its type is none of Ethernet, WIFI or MOBILE, and any exception, such
     * as a null ConnectivityManager, also yields "".
     */
    private static String getOriginalMac(Context context) {
        if (!TextUtils.isEmpty(sMAC)) {
            return sMAC;
        }

        sMAC = Preference.getInstance(context).getDeviceMac();
        if (!TextUtils.isEmpty(sMAC)) {
            return sMAC;
        }

        String macSerial = "";
        try {
            boolean ethernet = false, wifi = false, mobile = false;
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // connected to the internet
                if (activeNetwork.getTypeName().equalsIgnoreCase("Ethernet")) {
                    ethernet = true;
                } else if (activeNetwork.getTypeName().equalsIgnoreCase("WIFI")) {
                    wifi = true;
                } else if (activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
                    mobile = true;
                }
            }

            if (ethernet) {
                LeLog.d(TAG, "getOriginalMac Ethernet");
                macSerial = getMac("eth0");
            } else if (wifi || mobile) {
                LeLog.d(TAG, "getOriginalMac wifi");
                macSerial = getMac("wlan0");
            }
        } catch (Exception e) {
            LeLog.w(TAG, "getOriginalMac failure");
        }
        return macSerial;
    }

    /**
     * Reads /sys/class/net/<type>/address through a shell and keeps the trimmed first line. An
     * empty or all-zero value falls back to getMacAddr, which can return the placeholder instead.
     */
    private static String getMac(String type) {
        String macSerial = "";
        LeLog.i(TAG, "getMac type: " + type);
        String str = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /sys/class/net/" + type + "/address");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // The loop ends after a single read: a non-null line breaks out, and a null line fails
            // the condition.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();
                    break;
                }
            }
            input.close();
        } catch (Exception e) {
            LeLog.w(TAG, "getMac failure " + e);
        } finally {
            // Destroying the process in finally stops the shell whether or not the read succeeded.
            if (process != null) {
                process.destroy();
            }
        }
        LeLog.i(TAG, "getMac macSerial:" + macSerial);
        if (TextUtils.isEmpty(macSerial) || INVALID_MAC.equals(macSerial)) {
            macSerial = getMacAddr(type);
        }
        LeLog.w(TAG, "getMac return macSerial:" + macSerial);
        return macSerial;
    }

    /**
     * Scans the interfaces for one whose name matches type, ignoring case. A matching interface
     * with no hardware address returns the placeholder at once; an all-zero one is skipped and the
     * scan continues.
     */
    private static String getMacAddr(String type) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!type.equalsIgnoreCase(nif.getName()))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return COUNTERFEIT_MAC;
                }

                StringBuilder builder = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A 0x1B
                    // give "0A:1B:". The trailing colon is removed below.
                    builder.append(String.format("%02X:", b));
                }

                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                String mac = builder.toString();
                if (!INVALID_MAC.equalsIgnoreCase(mac)) {
                    return mac;
                }
            }
        } catch (Exception e) {
            LeLog.w(TAG, "getMacAddr failure");
        }
        return COUNTERFEIT_MAC;
    }

    /**
     * Uses only the Wi-Fi connection, switching to the application context first. The int from
     * WifiInfo holds the first octet in its low byte, so 0x0201A8C0 unpacks to 192.168.1.2.
     * Returns null if the bytes cannot form an address.
     */
    public static InetAddress getDeviceIpAddress(Context context) {
        InetAddress inetAddress = null;
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int intAddress = wifiInfo.getIpAddress();
            byte[] byteAddress = new byte[]{(byte) (intAddress & 0xFF), (byte) (intAddress >> 8 & 0xFF), (byte) (intAddress >> 16 & 0xFF), (byte) (intAddress >> 24 & 0xFF)};
            inetAddress = InetAddress.getByAddress(byteAddress);
        } catch (UnknownHostException ex) {
            LeLog.w(TAG, String.format("getDeviceIpAddress Error: %s", ex.getMessage()));
        }
        return inetAddress;
    }

    /**
     * Picks the IPv4 address of the interface that matches the active network: eth0 for Ethernet,
     * wlan0 for Wi-Fi, and the first non-loopback IPv4 address on any interface for mobile.
     */
    public static String getIPAddress(Context context) {
        String ipAddress = "";
        try {
            boolean ethernet = false, wifi = false, mobile = false;
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // connected to the internet
                if (activeNetwork.getTypeName().equalsIgnoreCase("Ethernet")) {
                    ethernet = true;
                } else if (activeNetwork.getTypeName().equalsIgnoreCase("WIFI")) {
                    wifi = true;
                } else if (activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
                    mobile = true;
                }
            }

            Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
            if (enNetI == null) {
                return "";
            }
            while (enNetI.hasMoreElements()) {
                NetworkInterface eni = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAd = eni.getInetAddresses(); enumIpAd.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAd.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipAddress = inetAddress.getHostAddress();
                        if (ethernet) {
                            if (eni.getDisplayName().equals("eth0")) {
                                return ipAddress;
                            }
                        } else if (wifi) {
                            if (eni.getDisplayName().equals("wlan0")) {
                                return ipAddress;
                            }
                        } else if (mobile) {
                            return ipAddress;
                        }
                        // Only the first non-loopback IPv4 address of each interface is
                        // considered. When no interface matches, the method returns the last such
                        // address seen, or "" if there is none.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return ipAddress;
    }

    /**
     * Returns the first non-loopback IPv4 address on wlan0 whatever the active network is, or ""
     * when wlan0 has none.
     */
    public static String getWifiIPAddress(Context context) {
        String ipAddress = "";
        try {
            Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
            if (enNetI == null) {
                return "";
            }
            while (enNetI.hasMoreElements()) {
                NetworkInterface eni = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAd = eni.getInetAddresses(); enumIpAd.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAd.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        if (eni.getDisplayName().equals("wlan0")) {
                            return inetAddress.getHostAddress();
                        }

                        break;
                    }
                }
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return ipAddress;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads at most 99 lines of /proc/cpuinfo. On the first line containing "Serial", it returns
     * the trimmed text after the first colon, so "Serial : 1234" gives "1234". Returns "" when
     * there is no such line.
     */
    public static String getCPUSerial() {
        String str = "", strCPU = "", cpuSerial = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (int i = 1; i < 100; i++) {
                str = input.readLine();
                if (str != null) {
                    if (str.indexOf("Serial") > -1) {
                        strCPU = str.substring(str.indexOf(":") + 1, str.length());
                        cpuSerial = strCPU.trim();
                        break;
                    }

                } else {
                    break;
                }
            }
            input.close();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return cpuSerial;
    }

    /**
     * Returns null when the telephony service is unavailable.
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        return tm.getDeviceId();
    }

    /**
     * Returns true as soon as an su file exists in any of the listed directories; the file is
     * never run.
     */
    public static boolean isDeviceRooted() {
        String[] paths = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};
        for (String path : paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the entries under /sys/devices/system/cpu that CpuFilter accepts. Falls back to 1
     * when the directory cannot be listed or an exception occurs.
     */
    public static int getNumCores() {
        LeLog.i(TAG, "getNumCores");
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            if (files == null) {
                return 1;
            }
            return files.length;
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return 1;
        }
    }

    /**
     * Runs getprop for key and returns the trimmed first output line, or "" on failure or when
     * there is no output.
     */
    public static String getProperty(String key) {
        String value = "";
        String cmd = "getprop " + key;
        LeLog.d(TAG, "getProperty: " + cmd);
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = input.readLine();
            if (line != null) {
                value = line.trim();
            }
            input.close();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        LeLog.i(TAG, "getProperty: " + value);

        return value;
    }

    /**
     * Reads the hardware directly through getMac(String), bypassing both the sMAC cache and
     * Preference.
     */
    public static String getPermissionDid(int type) {
        LeLog.i(TAG, "getPermissionDid: " + type);
        switch (type) {
            case DID_TYPE_ETHERNET:
                return DeviceUtil.getMac("eth0");

            case DID_TYPE_DEFAULT:
            case DID_TYPE_WIFI:
                return DeviceUtil.getMac("wlan0");

            case DID_TYPE_CPUID:
                return "";

            case DID_TYPE_OPTION:
                return "";

            default:
                return "";
        }
    }

    /**
     * Any exception, including a missing default adapter, yields the manufacturer and model joined
     * by a space.
     */
    public static String getBluetoothName() {
        String name = "";
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            name = adapter.getName();
        } catch (Exception e) {
            name = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        }
        return name;
    }
}
