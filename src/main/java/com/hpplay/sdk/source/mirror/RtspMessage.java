/*
 * Parses a text RTSP request into its method, URI, version and ordered header name/value pairs,
 * and holds a binary body that is set separately. Each parse call replaces the headers and, when
 * the request line matches, the method, URI and version, so one instance can be reused across
 * messages. setBody copies the bytes for getBody and keeps a view over the caller's array for
 * getBodyText. Helpers build a digest challenge and a 401 reply.
 */
package com.hpplay.sdk.source.mirror;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspMessage {
    private String rawText;
    private byte[] body = null;
    private int bodyLength = 0;
    /**
     * headerNames and headerValues are parallel lists, where index i of one pairs with index i of
     * the other; repeated names are kept, and getHeader returns the first.
     */
    private Vector<String> headerNames = new Vector<String>();
    private Vector<String> headerValues = new Vector<String>();
    private ByteBuffer bodyBuffer = ByteBuffer.allocate(1024);

    private int seq;
    private String method;
    private String uri;
    private String version;

    public String getHeader(String headerName) {
        // Vector.indexOf compares with equals, so the lookup is case-sensitive and "cseq" will not
        // find "CSeq".
        int index = this.headerNames.indexOf(headerName);
        if (index == -1) return null;
        return this.headerValues.elementAt(index);
    }
    public String buildDigestChallenge(String authenticatorRealm,String nonce) {
        return "Digest realm=\"" + authenticatorRealm + "\", nonce=\"" + nonce + "\"";
    }

    /**
     * The CSeq argument is echoed back so the client can pair this reply with its request.
     */
    public String buildUnauthorizedResponse(String realm, String nonce, String CSeq) {
        return "RTSP/1.0 401 Unauthorized\r\n" +
                "Server: AirTunes/150.33\r\n" +
                "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\"\r\n" +
                "CSeq: " + CSeq + "\r\n" +
                "Content-Length: 0\r\n";
    }
    public void reset() {
        this.headerNames.clear();
        this.headerValues.clear();
        ((Buffer) this.bodyBuffer).clear();
    }
    public void parse(String rawString, byte[] body, int seq) {
        this.seq = seq;
        this.headerNames.clear();
        this.headerValues.clear();
        this.rawText = rawString;
        if (body == null)
            bodyLength = 0;
        // request line: METHOD URI RTSP/VERSION
        Pattern p = Pattern.compile("^(\\w+)\\W(.+)\\WRTSP/(.+)\r\n");
        Matcher m = p.matcher(rawString);
        if (m.find()) {
            this.method = m.group(1).trim();
            this.uri = m.group(2).trim();
            this.version = m.group(3).trim();
        }
        // header lines: Name: value
        p = Pattern.compile("^([\\w-]+):\\W(.+)\r\n", Pattern.MULTILINE);
        m = p.matcher(rawString);
        while (m.find()) {
            this.headerNames.add(m.group(1));
            this.headerValues.add(m.group(2));
        }
    }
    public void setBody(byte[] data, int offset, int length) {
        this.body = new byte[length];
        System.arraycopy(data, offset, this.body, 0, length);
        ((Buffer) this.bodyBuffer).clear();
        // The wrap shares the caller's array with position set to offset, so getBodyText sees
        // later changes to data while getBody's copy does not.
        this.bodyBuffer = ByteBuffer.wrap(data, offset, length);
        this.bodyLength = length;
    }
    public byte[] getBody() {
        return this.body;
    }
    public void clearBody() {
        this.body = null;
    }
    public String getRawText() {
        return this.rawText;
    }
    public String getBodyText() {
        if (this.bodyLength == 0)
            return null;
        // For example, with a 100-byte backing array, offset 20 and length 10, this decodes bytes
        // 20 to 29 using the platform default charset.
        return new String(this.bodyBuffer.array(), this.bodyBuffer.position(), this.bodyLength);
    }
    public String getMethod() {
        return this.method;
    }
    public String getVersion() {
        return this.version;
    }
    public String getUri() {
        return this.uri;
    }
    public int getStatusCode() {
        return 200;
    }
    public int getSeq() {
        return this.seq;
    }
    @Override
    public String toString() {
        if (this.rawText == null)
            return "";
        return this.rawText.toString();
    }
}
