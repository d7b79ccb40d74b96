/*
 * Stand-in for the TV receiver, not a rebuilt product: a plain JVM program that answers the
 * requests this SDK sends (Lelink v1 and v2, DLNA renderer, DNS-SD advertisement, mirror sink),
 * on 127.0.0.1 only, and prints one line per request it gets.
 */
package com.hpplay.standin.receiver;

import java.io.IOException;

public class ReceiverStandIn {
    public final ReceiverOptions options;
    public final LelinkServer lelink;
    public final DlnaRenderer dlna;
    public final DnsSdAdvertiser dnsSd;
    public final MirrorSink mirror;

    public ReceiverStandIn(ReceiverOptions options) {
        this.options = options;
        lelink = new LelinkServer(this);
        mirror = new MirrorSink(this);
        dlna = new DlnaRenderer(this);
        dnsSd = new DnsSdAdvertiser(this);
    }

    /** Starts every part; the Lelink server first, since the others advertise its ports. */
    public ReceiverStandIn start() throws IOException {
        lelink.start();
        mirror.start();
        dlna.start();
        dnsSd.start();
        return this;
    }

    public void stop() {
        dnsSd.stop();
        dlna.stop();
        mirror.stop();
        lelink.stop();
    }

    public static void log(String line) {
        System.out.println("[receiver] " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        ReceiverStandIn receiver = new ReceiverStandIn(ReceiverOptions.parse(args)).start();
        log("qr: " + DnsSdAdvertiser.qrText(receiver));
        if (receiver.options.pinCode != null) {
            log("pin: " + receiver.options.pinCode);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(receiver::stop));
        Thread.currentThread().join();
    }
}
