/*
 * Static helpers for byte and HTTP-message parsing (the blank line between headers and body,
 * Content-Length, a little-endian int), MD5 hashing of files, streams and strings in several
 * output forms, conversion between HH:mm:ss text and milliseconds, and lookups of app version,
 * meta-data, system properties and the local IPv4 address. The only shared state is the log tag,
 * and each method stands alone. Many catch their own exceptions and return a fallback such as 0,
 * "", null or a default instead of throwing.
 */
package com.hpplay.sdk.source.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;

/**
 * 公共方法
 */
public class HapplayUtils {
    private static final String TAG = "HapplayUtils";

    /**
     * Decodes four bytes as a little-endian int, with bytes[0] as the lowest byte. Each byte is
     * masked because Java sign-extends bytes when shifting, so (byte)0xFF << 8 would otherwise
     * fill the upper bits. For {0x01, 0x02, 0x00, 0x00} the result is 0x0201 = 513. The array
     * needs at least four elements.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0x000000ff) | (bytes[1] << 8 & 0x0000ff00)
                | (bytes[2] << 16 & 0x00ff0000) | (bytes[3] << 24 & 0xff000000);
    }

    /**
     * string转long 返回对应结果
     *
     * @param time 时间字符
     * @return
     */
    public static long formatToMillis(String time) {
        LeLog.d(TAG, "---formatToMillis --> " + time);
        // An empty string and unparsable text both give 0.
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        // With no date in the pattern, the parser places the time on the epoch day in GMT, so
        // getTime() is the offset within the day: "00:01:30" gives 90000.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        try {
            java.util.Date date = dateFormat.parse(time);
            return date.getTime();
        } catch (ParseException e) {
            LeLog.w(TAG, e);
        }
        return 0;
    }

    /**
     * Returns the manifest versionCode of the calling package, or 0 when the package manager
     * cannot find it.
     */
    public static int getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        int version = 0;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the bytes after the first CRLF CRLF, or null if there is none. The i + 3 bound keeps
     * all four probed indexes inside the array. For "A\r\n\r\nxy", the match is at i = 1 and the
     * body has 7 - 5 = 2 bytes, "xy".
     */
    public static byte[] getBody(byte[] data) {
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                byte[] body = new byte[data.length - (i + 4)];
                System.arraycopy(data, i + 4, body, 0, body.length);
                LeLog.d(TAG, "body totalLength" + (data.length - (i + 3)));
                return body;
            }
        }
        return null;
    }

    /**
     * 获取http响应信息中的数据部分长度
     *
     * @param header
     * @return
     */
    public static int getContentLength(String header) {
        // Uses the first line containing the header name. The number after the first colon is
        // trimmed and parsed, and a missing header or a non-numeric value gives 0.
        String[] lines = header.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(Constant.CONTENT_LENGTH)) {
                try {
                    int contentLength = Integer.valueOf(lines[i].split(":")[1].trim());
                    LeLog.d(TAG, "contentLength" + contentLength);
                    return contentLength;
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * 得到文件的MD5
     *
     * @param path
     * @return
     */
    public static String getFileMD5(String path) {
        // A missing file raises FileNotFoundException, an IOException, so it yields "".
        try {
            byte[] cache = new byte[8192];
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            File file = new File(path);
            FileInputStream in = new FileInputStream(file);
            int len;
            try {
                while ((len = in.read(cache)) != -1) {
                    messageDigest.update(cache, 0, len);
                }
            } finally {
                // Closing in finally frees the file handle even when a read fails partway.
                in.close();
            }
            byte[] bytes = messageDigest.digest();
            // The digest is read as a positive BigInteger, and toString(16) writes no leading
            // zeros, so the hex string has up to 32 digits.
            return new BigInteger(1, bytes).toString(16);
        } catch (NoSuchAlgorithmException e) {
            LeLog.w(TAG, e);
        } catch (IOException e) {
            LeLog.w(TAG, e);
        }
        return "";
    }

    /**
     * 从url中获取host
     *
     * @param url
     * @return
     */
    public static final String getHost(String url) {
        // A malformed URL gives "" instead of an exception.
        try {
            URL requestUrl = new URL(url);
            return requestUrl.getHost();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return "";
    }

    /**
     * 获取IP地址
     */
    public static String getLocalIp() {
        String ret = null;
        try {
            // Stops at the first interface with a non-loopback IPv4 address.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); ret == null && en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet
                        .hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    // IPv6 addresses are skipped, so only an IPv4 address can be returned.
                    if (ip instanceof Inet6Address) {
                        continue;
                    }
                    if (!"127.0.0.1".equals(ip.getHostAddress())) {
                        ret = ip.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            LeLog.w(TAG, ex);
        }

        return ret;
    }

    /**
     * 将Map拼接为参数字符串
     */
    public static String getMapParams(Map<String, String> params) {
        // Neither keys nor values are encoded, and a null value appears as the text "null". For
        // {a=1, b=2} the result is "a=1&b=2" in the map's iteration order. A null or empty map
        // gives "".
        String result = "";
        if (params != null) {
            for (String key : params.keySet()) {
                result += key + "=" + params.get(key) + "&";
            }
        }
        // Drops the trailing '&' that the loop adds after every pair.
        if (!TextUtils.isEmpty(result) && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * As getMapParams, with each value URL-encoded; a null value is sent as an empty one.
     */
    public static String getFormParams(Map<String, String> params) {
        // The map must not be null, because entrySet() is called on it outside any null check.
        // Keys are written as given. URLEncoder turns "x y" into "x+y".
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes only before pairs after the first, so no trailing '&' needs
                // trimming.
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue();
                body.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(TextUtils.isEmpty(value) ? "" : value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            LeLog.w(TAG, e);
        }
        return body.toString();
    }

    /**
     * 读取meta-data值
     */
    @SuppressLint("WrongConstant")
    public static String getMetaDataValue(Context context, String name) {
        // A null name, a missing meta-data bundle, an absent key and a lookup failure all return
        // the same default string.
        if (name == null) {
            return "acmeshow";
        }
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    value = applicationInfo.metaData.get(name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LeLog.w(TAG, e);
        }
        if (value == null) {
            return "acmeshow";
        }
        // toString() also covers meta-data stored as a number or a boolean.
        return value.toString();
    }

    /**
     * 从Url中获取端口
     *
     * @param url
     * @return
     */
    public static final int getPort(String url) {
        try {
            URL requestUrl = new URL(url);
            int port = requestUrl.getPort();
            port = port <= 0 ? 1000 : port;
            return port;
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return 1000;
    }


    /**
     * 判断是否http数据结束
     *
     * @param data
     * @return
     */
    public static boolean getProtocolDivide(ArrayList<Byte> data) {
        // True only when the buffer holds more than 11 bytes and its last four are CR LF CR LF.
        // Each Byte is unboxed and compared with the char's numeric value.
        return (data.size() > 11 && data.get(data.size() - 1) == '\n' && data.get(data.size() - 2) == '\r'
                && data.get(data.size() - 3) == '\n' && data.get(data.size() - 4) == '\r');
    }

    /**
     * 流转MD5
     *
     * @param in
     * @return
     */
    public static String getStreamMD5(InputStream in) {
        try {
            // A null stream gives "". The hex form matches getFileMD5, without leading zeros.
            if (in == null) return "";
            byte[] cache = new byte[8192];
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            int len;
            while ((len = in.read(cache)) != -1) {
                messageDigest.update(cache, 0, len);
            }
            in.close();
            byte[] bytes = messageDigest.digest();
            return new BigInteger(1, bytes).toString(16);
        } catch (NoSuchAlgorithmException e) {
            LeLog.w(TAG, e);
        } catch (IOException e) {
            LeLog.w(TAG, e);
        }
        return "";
    }

    /**
     * getBoolean
     *
     * @param key
     * @param defaultValue
     * @return retrun default value when can not find the key
     */
    public static boolean getSystemPropertiesBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            // SystemProperties is reached by reflection because it is not in the public SDK. Any
            // failure to load it, find the method or invoke it returns defaultValue.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("getBoolean", String.class, boolean.class);
            value = (boolean) m.invoke(null, key, defaultValue);
            LeLog.d(TAG, " get boolean SystemProperties ----> " + value);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return value;
    }

    /**
     * 两个bowser对象是否包含信息相据则为true 否则为false
     *
     * @param oldBrowser
     * @param newBrowser
     * @return
     */
    public static boolean isContainsNewInfo(BrowserInfo oldBrowser, BrowserInfo newBrowser) {
        // Two entries count as the same device when their uids match, or when both IP and name
        // match. TextUtils.equals treats two nulls as equal, so two entries with null uids also
        // match here.
        if (TextUtils.equals(oldBrowser.getUid(), newBrowser.getUid()))
            return true;
        if (TextUtils.equals(oldBrowser.getIp(), newBrowser.getIp())
                && TextUtils.equals(oldBrowser.getName(), newBrowser.getName()))
            return true;
        return false;
    }

    /**
     * Builds an HTTP Digest Authorization header without qop or cnonce. HA1 =
     * md5(username:realm:password), HA2 = md5(method:uri), and response = md5(HA1:nonce:HA2), each
     * as 32-character lowercase hex from md5Digest. The log line includes the whole header.
     */
    public static String makeAuthorization(String username, String realm,
                                           String nonce, String password,
                                           String method, String uri) {
        String authString = "Digest";
        authString += " username=\"" + username + "\"";
        authString += ", realm=\"" + realm + "\"";
        authString += ", nonce=\"" + nonce + "\"";
        authString += ", uri=\"" + uri + "\"";
        String A1 = username + ":" + realm + ":" + password;
        String A2 = method + ":" + uri;
        String digestResponseHA1 = md5Digest(A1);
        String digestResponseHA2 = md5Digest(A2);
        String digestResponse = digestResponseHA1 + ":" + nonce + ":"
                + digestResponseHA2;
        digestResponse = md5Digest(digestResponse);
        authString += ", response=\"" + digestResponse + "\"";
        LeLog.i(TAG, "  makeAuthorization authorization=" + authString);
        return authString;
    }

    public static String md5Code(String info) {
        try {
            //需要验证的字符串
            String inputStr = "acme" + info;
            MessageDigest md = MessageDigest.getInstance("MD5");
            //md5验证之后的byte形式
            byte[] results = md.digest(inputStr.getBytes("UTF-8"));

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < results.length; i++) {
                // Single-digit bytes get a leading zero, so the result is always 32 hex
                // characters. null is returned on failure.
                if (Integer.toHexString(0xFF & results[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & results[i]));
                } else
                    sb.append(Integer.toHexString(0xFF & results[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.w("HapplayUtils", e);
        } catch (UnsupportedEncodingException e) {
            Log.w("HapplayUtils", e);
        }
        return null;
    }

    public static String md5Digest(String input) {
        byte[] source = null;
        try {
            source = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LeLog.w(TAG, e);
            // Falls back to the platform charset only if UTF-8 is unsupported.
            source = input.getBytes();
        }
        String s = null;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};// 用来将字节转换成16进制表示的字符
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            md.update(source);
            byte digest[] = md.digest();
            char hex[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte b = digest[i];
                // b >>> 4 first promotes the byte to a sign-extended int, so the & 0xf mask is
                // needed. For (byte)0xAB the high nibble gives 'a' and the low nibble gives 'b'.
                hex[k++] = hexDigits[b >>> 4 & 0xf];
                hex[k++] = hexDigits[b & 0xf];
            }
            s = new String(hex);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return s;
    }

    /**
     * long 转string 返回对应结果
     *
     * @param millis 时间long
     * @return
     */
    public static String millisToFormat(long millis) {
        LeLog.d(TAG, "---Millis   To   Format --> " + millis);
        // Zero and negative input both print as midnight.
        if (millis <= 0) {
            return "00:00:00";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // HH is the hour of the day, so durations of 24 hours or more wrap: 90000 gives
        // "00:01:30", but 90000000 (25 hours) gives "01:00:00".
        return dateFormat.format(millis);
    }

    /**
     * Returns the bytes after the first CRLF CRLF. The separator is located on a String copy of
     * the whole array.
     */
    public static byte[] removeHeader(byte[] byteArray) {
        String str;
        byte[] tempData;
        int totalLength = byteArray.length;
        str = new String(byteArray);
        int index = str.indexOf("\r\n\r\n");
        tempData = new byte[totalLength - index - 4];
        System.arraycopy(byteArray, index + 4, tempData, 0, tempData.length);
        String endString = new String(tempData, 0, tempData.length);
        // When the body begins with an extra newline, the separator is located again together with
        // that newline and the cut moves further into the data.
        if (endString.startsWith("\n")) {
            index = str.indexOf("\r\n\r\n\n");
            tempData = new byte[totalLength - index - 6];
            System.arraycopy(byteArray, index + 6, tempData, 0, tempData.length);
        }
        return tempData;
    }

    /**
     * 将字符串生成为MD5
     *
     * @param str
     * @return
     */
    public static byte[] stringToMD5(String str) {
        byte[] digest = null;
        try {
            // Java matches algorithm names without regard to case, so "md5" selects MD5.
            MessageDigest md = MessageDigest.getInstance("md5");
            digest = md.digest(str.getBytes("utf-8"));

            // Each of the 16 raw digest bytes is XORed with 0x78, so the result is not the plain
            // MD5. null is returned if hashing fails.
            for (int i = 0; i < 16; i++)
                digest[i] ^= 0x78;

            return digest;
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return null;
    }
}
