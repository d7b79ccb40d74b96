/*
 * Assembles request text. The last request method called sets the single request line, each header
 * call appends a line in call order, and build joins them. For example,
 * stop().contentLength("0").build(true) gives "POST /stop HTTP/1.1\r\nContent-Length: 0\r\n\r\n".
 */
package com.hpplay.sdk.source.protocol;

import java.io.UnsupportedEncodingException;

/**
 * Builds a Lelink v2 request: a request line, header lines in call order (a null value leaves the
 * header out) and the closing blank line. The plist body (ParamBuilder) is appended by the
 * caller, whose length goes into contentLength.
 */
public class RequestBuilder {
    private static final String HTTP = " HTTP/1.1\r\n";
    private final StringBuilder lines = new StringBuilder();
    /**
     * Empty until a request method is called; until then build starts directly with the header
     * lines.
     */
    private String requestLine = "";

    private RequestBuilder request(String method, String target) {
        // Replaces any earlier request line but keeps the headers already added, so request
        // methods and header calls may come in any order.
        requestLine = method + " " + target + HTTP;
        return this;
    }

    private RequestBuilder header(String name, String value) {
        if (value != null) {
            lines.append(name).append(": ").append(value).append("\r\n");
        }
        return this;
    }

    /** Asks the receiver to accept this source (LelinkV2LinkService) and keeps the link checked. */
    public RequestBuilder connect() {
        return request("POST", "/connect");
    }

    public RequestBuilder upgradeRequest() {
        request("POST", "/reverse");
        // The only request method that also adds a header. Calling another request method
        // afterwards still leaves the Upgrade header in place.
        return header("Upgrade", "PTTH/1.0");
    }

    public RequestBuilder play() {
        return request("POST", "/push");
    }

    public RequestBuilder playbackInfo() {
        return request("GET", "/playback-info");
    }

    public RequestBuilder seek() {
        return request("POST", "/seek");
    }

    public RequestBuilder pause() {
        return request("POST", "/pause");
    }

    public RequestBuilder resume() {
        return request("POST", "/resume");
    }

    public RequestBuilder stop() {
        return request("POST", "/stop");
    }

    /** Volume up/down and other key-like actions. */
    public RequestBuilder action() {
        return request("POST", "/action");
    }

    public RequestBuilder setProperty() {
        return request("POST", "/setProperty");
    }

    /** The mirror request; the reply's plist names the receiver's protocol version "vv". */
    public RequestBuilder init() {
        return request("POST", "/mirror-init");
    }

    /** MirrorSenderV2's set-up, in order: the receiver's display, the session, the start. */
    public RequestBuilder mirrorInfo() {
        return request("GET", "/mirror/info");
    }

    public RequestBuilder mirrorSetup() {
        return request("POST", "/mirror/setup");
    }

    public RequestBuilder mirrorRecord() {
        return request("POST", "/mirror/record");
    }

    public RequestBuilder defaultHeaders() {
        return header("Accept", "*/*");
    }

    public RequestBuilder userAgent(String v) {
        return header("User-Agent", v);
    }

    public RequestBuilder contentType(String v) {
        return header("Content-Type", v);
    }

    /**
     * The value is written exactly as given. It has to equal the byte count of the body appended
     * after the blank line, because a reader such as readRawMessage takes exactly that many body
     * bytes.
     */
    public RequestBuilder contentLength(String v) {
        return header("Content-Length", v);
    }

    public RequestBuilder deviceId(String v) {
        return header("X-Device-ID", v);
    }

    public RequestBuilder sessionId(String v) {
        return header("X-Apple-Session-ID", v);
    }

    public RequestBuilder clientId(String v) {
        return header("X-Client-ID", v);
    }

    public RequestBuilder sequence(String v) {
        return header("X-Sequence", v);
    }

    public RequestBuilder purpose(String v) {
        return header("X-Apple-Purpose", v);
    }

    public RequestBuilder connection(String v) {
        return header("Connection", v);
    }

    /**
     * @param end true closes the header block with the blank line
     */
    public String build(boolean end) {
        // With end false the header block stays open, so the caller can append more header lines
        // before its own blank line and body.
        StringBuilder sb = new StringBuilder(requestLine).append(lines);
        if (end) {
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public byte[] buildBytes(boolean end) {
        try {
            // Java guarantees UTF-8 support, so the catch is there only to satisfy the checked
            // exception.
            return build(end).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return build(end).getBytes();
        }
    }
}
