/*
 * Collects one request as text: a request line, header lines appended in call order, and an
 * optional body, then joins them in buildString. Every setter returns the builder so that calls
 * chain. header drops null values, so optional fields need no checks at the call site. Nothing is
 * checked for duplicates: calling a header setter twice writes the header twice, and
 * Content-Length is never computed. Building does not reset the builder, so the same text can be
 * built more than once.
 */
package com.hpplay.sdk.source.protocol;

import java.io.UnsupportedEncodingException;

/**
 * Builds a Lelink v1 request: a request line (request*), header lines (set*, in call order) and
 * an optional body. Without a request line it builds only the lines, which is the form of the
 * text/parameters body of a play request. Headers given a null value are left out. The seek and
 * volume requests carry a "%s" in their request line that the caller fills in with String.format.
 */
public class MessageBuilder {
    private static final String HTTP = " HTTP/1.1\r\n";
    private final StringBuilder lines = new StringBuilder();
    /**
     * Empty by default, so a builder with no request call yields only header lines.
     */
    private String requestLine = "";
    private String body;

    private MessageBuilder request(String method, String target) {
        // A later request call replaces the line; only the last one counts.
        requestLine = method + " " + target + HTTP;
        return this;
    }

    private MessageBuilder header(String name, String value) {
        if (value != null) {
            lines.append(name).append(": ").append(value).append("\r\n");
        }
        return this;
    }

    public MessageBuilder connectRequest() {
        return request("POST", "/connect");
    }

    public MessageBuilder feedbackRequest() {
        return request("POST", "/feedback");
    }

    public MessageBuilder requestPlay() {
        return request("POST", "/play");
    }

    public MessageBuilder requestPhoto() {
        return request("PUT", "/photo");
    }

    public MessageBuilder requestStop() {
        return request("POST", "/stop");
    }

    public MessageBuilder requestPause() {
        // Pause is a /rate request with value 0, and resume the same request with value 1.
        return request("POST", "/rate?value=0.000000");
    }

    public MessageBuilder requestResume() {
        return request("POST", "/rate?value=1.000000");
    }

    /** Format pattern: the position in seconds goes into the "%s". */
    public MessageBuilder requestSeek() {
        // For 30 seconds, String.format on the built text gives POST /scrub?position=30 HTTP/1.1;
        // any other % in the message would be read as a format code too.
        return request("POST", "/scrub?position=%s");
    }

    public MessageBuilder requestPlaybackInfo() {
        return request("GET", "/scrub");
    }

    /** Format pattern: the volume goes into the "%s". */
    public MessageBuilder requestSetVolume() {
        // For a volume of 50, String.format on the built text gives POST /volume?value=50
        // HTTP/1.1.
        return request("POST", "/volume?value=%s");
    }

    public MessageBuilder requestVolumeUp() {
        return request("POST", "/volume?action=up");
    }

    public MessageBuilder requestVolumeDown() {
        return request("POST", "/volume?action=down");
    }

    /** Opens the PTTH reverse event channel. */
    public MessageBuilder requestReverse() {
        return request("POST", "/reverse");
    }

    public MessageBuilder requestDanmaku() {
        return request("POST", "/danmaku");
    }

    /** The header of the mirror stream's info packet. */
    public MessageBuilder newRequest() {
        return request("POST", "/stream");
    }

    /** The receiver's display description for mirroring (MirrorSenderV1's set-up). */
    public MessageBuilder requestStreamInfo() {
        return request("GET", "/stream.xml");
    }

    public MessageBuilder defaultHeaders() {
        // Only an Accept header is added; the other headers each need their own setter call.
        return header("Accept", "*/*");
    }

    public MessageBuilder setContentType(String v) {
        return header("Content-Type", v);
    }

    /**
     * The value is taken as text from the caller and not checked against the body's actual size.
     */
    public MessageBuilder setContentLength(String v) {
        return header("Content-Length", v);
    }

    public MessageBuilder setUserAgent(String v) {
        return header("User-Agent", v);
    }

    public MessageBuilder setSessionId(String v) {
        return header("X-Apple-Session-ID", v);
    }

    public MessageBuilder setAuthorization(String v) {
        return header("Authorization", v);
    }

    public MessageBuilder setMd5(String v) {
        return header("X-Content-MD5", v);
    }

    public MessageBuilder setUpgrade(String v) {
        return header("Upgrade", v);
    }

    public MessageBuilder setConnection(String v) {
        return header("Connection", v);
    }

    public MessageBuilder setPurpose(String v) {
        return header("X-Apple-Purpose", v);
    }

    /** Marks the source as a Lelink client; the client's identity headers follow. */
    public MessageBuilder addClientHeader() {
        // A fixed value of 1; unlike the other setters it takes no argument and is never dropped.
        return header("X-Lelink-Client", "1");
    }

    public MessageBuilder setDeviceName(String v) {
        return header("X-Device-Name", v);
    }

    public MessageBuilder setDeviceId(String v) {
        return header("X-Device-ID", v);
    }

    public MessageBuilder setPushUri(String v) {
        return header("Push-Uri", v);
    }

    public MessageBuilder setAppKey(String v) {
        return header("X-App-Key", v);
    }

    public MessageBuilder setHid(String v) {
        return header("X-HID", v);
    }

    public MessageBuilder setUid(String v) {
        return header("X-UID", v);
    }

    public MessageBuilder setPlatform(String v) {
        return header("X-Platform", v);
    }

    public MessageBuilder setVolumeParam(String v) {
        return header("X-Volume-Param", v);
    }

    public MessageBuilder setContentLocation(String v) {
        return header("Content-Location", v);
    }

    public MessageBuilder setStartPosition(String v) {
        return header("Start-Position", v);
    }

    public MessageBuilder state(String v) {
        return header("X-State", v);
    }

    public MessageBuilder sdkVersion(String v) {
        return header("X-SDK-Version", v);
    }

    public MessageBuilder imei(String v) {
        return header("X-IMEI", v);
    }

    public MessageBuilder model(String v) {
        return header("X-Model", v);
    }

    public MessageBuilder setBody(String v) {
        body = v;
        return this;
    }

    /**
     * @param end true closes the header block with the blank line
     */
    public String buildString(boolean end) {
        // The request line comes first, then the headers. With end false the header block stays
        // open for more headers, for example POST /stop HTTP/1.1 followed by an Accept line and no
        // blank line.
        StringBuilder sb = new StringBuilder(requestLine).append(lines);
        if (end) {
            sb.append("\r\n");
        }
        // The body is appended whatever end is, so with end false it directly follows the last
        // header line.
        if (body != null) {
            sb.append(body);
        }
        return sb.toString();
    }

    public byte[] build(boolean end) {
        try {
            // Java always provides UTF-8, so the fallback to the platform charset is not expected
            // to run.
            return buildString(end).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return buildString(end).getBytes();
        }
    }
}
