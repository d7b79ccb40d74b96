/* Command-line options of the receiver stand-in (see ReceiverStandIn). */
package com.hpplay.standin.receiver;

public class ReceiverOptions {
    public String host = "127.0.0.1";
    public String name = "StandIn TV";
    public String uid = "10001";
    /** Lelink protocol version advertised as the TXT key "vv": "1" or "2". */
    public String vv = "1";
    /** A screen code the receiver requires before it plays, or null. */
    public String screenCode;
    public String pinCode;
    public String manufacturer = "StandIn";
    /** Port of the Lelink control server; 0 picks a free one. */
    public int lelinkPort;
    /** Length of the media both renderers play, in seconds: the receiver cannot probe a URL. */
    public int duration = 120;

    public static ReceiverOptions parse(String[] args) {
        ReceiverOptions o = new ReceiverOptions();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--name": o.name = v; break;
                case "--uid": o.uid = v; break;
                case "--vv": o.vv = v; break;
                case "--screen-code": o.screenCode = v; break;
                case "--pin": o.pinCode = v; break;
                case "--manufacturer": o.manufacturer = v; break;
                case "--port": o.lelinkPort = Integer.parseInt(v); break;
                case "--duration": o.duration = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        return o;
    }
}
