/*
 * Builds the LelinkServiceInfo that a scan would give for a ReceiverStandIn by parsing the QR text
 * its DnsSdAdvertiser produces.
 */
package com.hpplay.sdk.source;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.impl.QRCodeParser;
import com.hpplay.standin.receiver.DnsSdAdvertiser;
import com.hpplay.standin.receiver.ReceiverStandIn;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Test helper: the receiver stand-in's entry as an app gets it, parsed from its QR text.
 */
public final class ReceiverFixture {
    private ReceiverFixture() {
    }

    public static LelinkServiceInfo serviceInfo(ReceiverStandIn receiver) {
        AtomicReference<LelinkServiceInfo> info = new AtomicReference<>();
        // The result arrives through a callback: info stays null if parse never calls it, and the
        // last value wins if it calls more than once. Reading it right after relies on parse
        // calling back before it returns.
        QRCodeParser.parse(DnsSdAdvertiser.qrText(receiver), info::set);
        return info.get();
    }
}
