/* Command-line options of the cloud stand-in (see CloudStandIn). */
package com.hpplay.standin.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

public class CloudOptions {
    public String host = "127.0.0.1";
    /** HTTP port; 0 picks a free one. */
    public int port;
    /** Pin code to the receiver it names, from "--pin CODE=NAME,IP,UID". */
    public final Map<String, String> pinCodes = new LinkedHashMap<>();
    /** Receivers reachable over the cloud cast channel (IM relay), uid to name, from "--im UID=NAME". */
    public final Map<String, String> imReceivers = new LinkedHashMap<>();
    /** App secret the IM relay checks sign-ins with, from "--secret S" (required). */
    public String appSecret;

    public static CloudOptions parse(String[] args) {
        CloudOptions o = new CloudOptions();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": o.port = Integer.parseInt(v); break;
                case "--pin": o.pinCodes.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1)); break;
                case "--im": o.imReceivers.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1)); break;
                case "--secret": o.appSecret = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (o.appSecret == null) {
            throw new IllegalArgumentException("--secret is required");
        }
        return o;
    }
}
