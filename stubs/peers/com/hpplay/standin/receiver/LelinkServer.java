/*
 * Receiver stand-in part (not a rebuilt product): the Lelink v1/v2 control server and the reverse
 * event channel, on 127.0.0.1 only. One port serves the v1 requests (text/parameters bodies), the
 * v2 requests (plist bodies), the PTTH reverse event channel ("Switching Protocols", then plist
 * state events), the TXT-info HTTP path and, through addHandler, the mirror set-up requests.
 * Prints one line per request it gets.
 */
package com.hpplay.standin.receiver;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LelinkServer {
    /** Lets another stand-in part (the mirror sink) answer requests that arrive on this port. */
    public interface Handler {
        /**
         * @param requestHead request line and headers, without the blank line
         * @param body        the Content-Length bytes, possibly empty
         * @return true when the request was answered (the reply written to the socket)
         */
        boolean handle(String requestHead, byte[] body, Socket socket) throws IOException;
    }

    /** A handler sets this to true when it keeps the socket (a stream): the server stops reading it. */
    public static final ThreadLocal<Boolean> handedOver = new ThreadLocal<>();

    private static final String TXT_INFO_PATH = "/www.castvendor.example/tv/app/DnsTxtInfo";

    private final ReceiverStandIn receiver;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<EventChannel> channels = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** Every request line it got ("POST /volume?value=35"), for tests to read. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private ScheduledExecutorService ticker;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");

    // The one playback this receiver shows.
    private int version;
    private String playSession;
    private String state = "stopped";
    private boolean photo;
    private int position;
    private ScheduledFuture<?> tick;

    public LelinkServer(ReceiverStandIn receiver) {
        this.receiver = receiver;
    }

    public void addHandler(Handler h) {
        handlers.add(h);
    }

    public int getPort() {
        return server == null ? receiver.options.lelinkPort : server.getLocalPort();
    }

    public void start() throws IOException {
        server = new ServerSocket(receiver.options.lelinkPort, 50, InetAddress.getByName(receiver.options.host));
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "lelink-standin-ticker");
            t.setDaemon(true);
            return t;
        });
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    Thread t = new Thread(() -> serve(s), "lelink-standin-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "lelink-standin-accept");
        accept.setDaemon(true);
        accept.start();
        ReceiverStandIn.log("lelink server on " + receiver.options.host + ":" + getPort()
                + " vv=" + receiver.options.vv
                + (receiver.options.screenCode != null ? " screen code required" : ""));
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            closeQuietly(s);
        }
        sockets.clear();
        channels.clear();
        if (ticker != null) {
            ticker.shutdownNow();
        }
    }

    // ---- one connection ----

    private void serve(Socket socket) {
        Connection conn = new Connection();
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                String head = readHead(in);
                if (head == null) {
                    break;
                }
                Map<String, String> headers = parseHeaders(head);
                byte[] body = readBody(in, headers);
                if (head.startsWith("HTTP/")) {
                    // A reply the source sends back on the event channel.
                    continue;
                }
                handedOver.set(false);
                if (dispatch(head, headers, body, socket, conn)) {
                    if (Boolean.TRUE.equals(handedOver.get())) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            if (!Boolean.TRUE.equals(handedOver.get())) {
                if (conn.channel != null) {
                    channels.remove(conn.channel);
                }
                sockets.remove(socket);
                closeQuietly(socket);
            }
        }
    }

    /** Per-connection state: whether a screen code was accepted, the event channel it became. */
    private static class Connection {
        boolean screenCodeAccepted;
        EventChannel channel;
    }

    private boolean dispatch(String head, Map<String, String> headers, byte[] body, Socket socket,
                             Connection conn) throws IOException {
        for (Handler h : handlers) {
            if (h.handle(head, body, socket)) {
                return true;
            }
        }
        String[] line = head.substring(0, head.indexOf("\r\n") < 0 ? head.length() : head.indexOf("\r\n")).split(" ");
        String method = line[0];
        String target = line.length > 1 ? line[1] : "/";
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        String session = headers.get("x-apple-session-id");
        OutputStream out = socket.getOutputStream();
        requests.add(method + " " + target);
        ReceiverStandIn.log("lelink " + method + " " + target + " session=" + session
                + (body.length > 0 ? " body=" + body.length + "B" : ""));

        switch (path) {
            case TXT_INFO_PATH:
                String json = "{\"leLinkTxt\":{\"lelinkport\":\"" + getPort() + "\",\"airplay\":\"" + getPort()
                        + "\",\"raop\":\"" + getPort() + "\",\"vv\":\"" + receiver.options.vv
                        + "\",\"u\":\"" + receiver.options.uid + "\",\"name\":\"" + receiver.options.name + "\"}}";
                reply(out, "200 OK", "application/json", json.getBytes(StandardCharsets.UTF_8));
                return true;
            case "/connect":
            case "/feedback":
                reply(out, "200 OK", null, null);
                return true;
            case "/auth-setup":
                if (receiver.options.screenCode != null
                        && !md5Code(receiver.options.screenCode).equals(headers.get("screen-code"))) {
                    ReceiverStandIn.log("lelink screen code refused");
                    reply(out, "603 Screen Code Mismatch", null, null);
                } else {
                    conn.screenCodeAccepted = true;
                    reply(out, "200 OK", null, null);
                }
                return true;
            case "/reverse":
                // PTTH: from now on this receiver sends its events as requests on this socket.
                synchronized (out) {
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nDate: " + new java.util.Date()
                            + "\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                conn.channel = new EventChannel(session, out);
                channels.add(conn.channel);
                return true;
            case "/ping":
                return true;
            case "/mirror-init":
                NSDictionary info = new NSDictionary();
                info.put("vv", receiver.options.vv);
                info.put("name", receiver.options.name);
                reply(out, "200 OK", "application/x-apple-binary-plist", info.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
                return true;
            // ---- v1 ----
            case "/play": {
                if (!checkMd5ScreenCode(headers.get("authorization"))) {
                    challenge(out);
                    return true;
                }
                Map<String, String> params = parseParameters(body);
                ReceiverStandIn.log("lelink play " + params.get("content-location") + " from "
                        + params.get("start-position") + "s, agent " + headers.get("user-agent"));
                if (params.get("content-location") == null) {
                    reply(out, "400 Bad Request", null, null);
                    return true;
                }
                // The media at content-location is only logged, never fetched or played;
                // startPlayback counts seconds up to options.duration instead, while a real
                // receiver plays the media and reports its real length.
                reply(out, "200 OK", null, null);
                startPlayback(1, session, false, parseInt(params.get("start-position")));
                return true;
            }
            case "/photo":
                if (!checkDigest(headers.get("authorization"), "PUT", "/photo")) {
                    challenge(out);
                    return true;
                }
                ReceiverStandIn.log("lelink photo " + body.length + " bytes, jpeg="
                        + (body.length > 2 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8));
                reply(out, "200 OK", null, null);
                startPlayback(1, session, true, 0);
                return true;
            case "/scrub":
                if ("GET".equals(method)) {
                    String text = String.format(Locale.US, "duration: %f\r\nposition: %f", (double) receiver.options.duration, (double) position);
                    reply(out, "200 OK", "text/parameters", text.getBytes(StandardCharsets.UTF_8));
                } else {
                    seek(parseInt(queryValue(query, "position")));
                    reply(out, "200 OK", null, null);
                }
                return true;
            case "/rate":
                reply(out, "200 OK", null, null);
                if (parseFloat(queryValue(query, "value")) == 0f) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
                return true;
            case "/volume":
                // The volume is only logged and no level is kept or applied, unlike a real
                // receiver, which changes its volume.
                ReceiverStandIn.log("lelink volume " + query);
                reply(out, "200 OK", null, null);
                return true;
            case "/danmaku":
                ReceiverStandIn.log("lelink danmaku " + new String(body, StandardCharsets.UTF_8));
                reply(out, "200 OK", null, null);
                return true;
            case "/stop":
                reply(out, "200 OK", null, null);
                stopPlayback(null);
                return true;
            // ---- v2 (plist bodies) ----
            case "/push": {
                if (receiver.options.screenCode != null && !conn.screenCodeAccepted) {
                    reply(out, "603 Screen Code Mismatch", null, null);
                    return true;
                }
                NSDictionary dict = parsePlist(body);
                String mediaType = string(dict, "media-type");
                NSDictionary item = null;
                NSObject items = dict == null ? null : dict.objectForKey("items");
                if (items instanceof NSArray && ((NSArray) items).count() > 0) {
                    item = (NSDictionary) ((NSArray) items).objectAtIndex(0);
                }
                ReceiverStandIn.log("lelink push " + mediaType + " " + string(item, "content-location")
                        + " from " + string(item, "start-position") + "s");
                if (string(item, "content-location") == null) {
                    reply(out, "400 Bad Request", null, null);
                    return true;
                }
                reply(out, "200 OK", null, null);
                startPlayback(2, session, mediaType != null && mediaType.startsWith("image"),
                        parseInt(string(item, "start-position")));
                return true;
            }
            case "/playback-info": {
                NSDictionary dict = new NSDictionary();
                dict.put("duration", (double) receiver.options.duration);
                dict.put("position", (double) position);
                dict.put("rate", "playing".equals(state) ? 1.0 : 0.0);
                reply(out, "200 OK", "application/plist+xml", dict.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
                return true;
            }
            case "/seek":
                seek(parseInt(string(parsePlist(body), "seek-position")));
                reply(out, "200 OK", null, null);
                return true;
            case "/pause":
                reply(out, "200 OK", null, null);
                pausePlayback();
                return true;
            case "/resume":
                reply(out, "200 OK", null, null);
                resumePlayback();
                return true;
            case "/action":
            case "/setProperty":
                NSDictionary dict = parsePlist(body);
                ReceiverStandIn.log("lelink " + path.substring(1) + " " + (dict == null ? "" : dict.toXMLPropertyList()
                        .replaceAll("(?s)<\\?xml.*?<dict>|</dict>.*|\\s+", " ").trim()));
                reply(out, "200 OK", null, null);
                return true;
            default:
                reply(out, "404 Not Found", null, null);
                return true;
        }
    }

    // ---- the playback and its events ----

    private synchronized void startPlayback(int version, String session, boolean photo, int startPosition) {
        cancelTick();
        this.version = version;
        this.playSession = session;
        this.photo = photo;
        this.position = Math.max(0, startPosition);
        this.state = "loading";
        if (photo) {
            if (version == 2) {
                state = "playing";
                sendEvent(stateEvent("playing"));
            }
            return;
        }
        sendEvent(stateEvent("loading"));
        ticker.schedule(() -> {
            synchronized (LelinkServer.this) {
                if ("loading".equals(state)) {
                    state = "playing";
                    sendEvent(positionEvent("playing"));
                    tick = ticker.scheduleAtFixedRate(this::onTick, 1, 1, TimeUnit.SECONDS);
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    private synchronized void onTick() {
        if (!"playing".equals(state)) {
            return;
        }
        // The position only counts ticks (one second each) and no media is read, so it always ends
        // at options.duration, however long the pushed media really is.
        position++;
        if (position >= receiver.options.duration) {
            position = receiver.options.duration;
            stopPlayback("ended");
            return;
        }
        sendEvent(positionEvent(null));
    }

    private synchronized void seek(int to) {
        position = Math.max(0, Math.min(receiver.options.duration, to));
        ReceiverStandIn.log("lelink seek to " + position + "s");
    }

    private synchronized void pausePlayback() {
        if ("playing".equals(state)) {
            state = "paused";
            sendEvent(stateEvent("paused"));
        }
    }

    private synchronized void resumePlayback() {
        if ("paused".equals(state)) {
            state = "playing";
            sendEvent(positionEvent("playing"));
        }
    }

    private synchronized void stopPlayback(String reason) {
        cancelTick();
        if ("stopped".equals(state)) {
            return;
        }
        state = "stopped";
        NSDictionary event = stateEvent("stopped");
        if ("ended".equals(reason)) {
            if (version == 1) {
                event.put("stoptype", "media_completion");
            } else {
                event.put("reason", "ended");
            }
        }
        sendEvent(event);
    }

    private void cancelTick() {
        if (tick != null) {
            tick.cancel(false);
            tick = null;
        }
    }

    private NSDictionary stateEvent(String st) {
        NSDictionary d = new NSDictionary();
        d.put("state", st);
        d.put("sessionID", playSession == null ? "" : playSession);
        return d;
    }

    /** v1 names the keys Duration/Position, v2 duration/position; both whole seconds. */
    private NSDictionary positionEvent(String st) {
        NSDictionary d = st == null ? new NSDictionary() : stateEvent(st);
        d.put(version == 1 ? "Duration" : "duration", receiver.options.duration);
        d.put(version == 1 ? "Position" : "position", position);
        return d;
    }

    /** Sends to the event channel of the playing session, or else the newest one. */
    private void sendEvent(NSDictionary event) {
        EventChannel target = null;
        for (EventChannel c : channels) {
            if (playSession != null && playSession.equals(c.session)) {
                target = c;
            }
        }
        if (target == null && !channels.isEmpty()) {
            target = channels.get(channels.size() - 1);
        }
        if (target == null) {
            ReceiverStandIn.log("lelink event " + event.objectForKey("state") + " dropped: no event channel");
            return;
        }
        byte[] body = event.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        String head = "POST /event HTTP/1.1\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: "
                + body.length + "\r\nX-Apple-Session-ID: " + target.session + "\r\n\r\n";
        try {
            synchronized (target.out) {
                target.out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                target.out.write(body);
                target.out.flush();
            }
            ReceiverStandIn.log("lelink event -> " + (event.containsKey("state") ? event.objectForKey("state") : "position")
                    + " position=" + position);
        } catch (IOException e) {
            channels.remove(target);
        }
    }

    private static class EventChannel {
        final String session;
        final OutputStream out;

        EventChannel(String session, OutputStream out) {
            this.session = session;
            this.out = out;
        }
    }

    // ---- screen code ----

    /** v1 play: Authorization carries md5("acme" + code). */
    private boolean checkMd5ScreenCode(String authorization) {
        return receiver.options.screenCode == null || md5Code(receiver.options.screenCode).equals(authorization);
    }

    /** v1 photo: HTTP digest (no qop) with user = realm = "AirPlay", password = the screen code. */
    private boolean checkDigest(String authorization, String method, String uri) {
        if (receiver.options.screenCode == null) {
            return true;
        }
        if (authorization == null || !authorization.contains("response=\"")) {
            return false;
        }
        String response = authorization.substring(authorization.indexOf("response=\"") + 10);
        response = response.substring(0, response.indexOf('"'));
        String ha1 = md5Hex("AirPlay:AirPlay:" + receiver.options.screenCode);
        String ha2 = md5Hex(method + ":" + uri);
        return md5Hex(ha1 + ":" + nonce + ":" + ha2).equals(response);
    }

    /** 401 whose last header line is the challenge, as the source reads it. */
    private void challenge(OutputStream out) throws IOException {
        ReceiverStandIn.log("lelink screen code missing or wrong: 401");
        String head = "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n"
                + "WWW-Authenticate: Digest realm=\"AirPlay\", nonce=\"" + nonce + "\"\r\n\r\n";
        synchronized (out) {
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    static String md5Code(String code) {
        return md5Hex("acme" + code);
    }

    private static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- message helpers ----

    private static void reply(OutputStream out, String status, String contentType, byte[] body) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        sb.append("Date: ").append(new java.util.Date()).append("\r\n");
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        }
        sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        synchronized (out) {
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        }
    }

    /** Reads up to the blank line; null at end of stream. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int matched = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (buf.size() == 0 && (b == '\r' || b == '\n')) {
                continue;
            }
            buf.write(b);
            if ((matched == 0 || matched == 2) && b == '\r' || (matched == 1 || matched == 3) && b == '\n') {
                matched++;
                if (matched == 4) {
                    String s = buf.toString("ISO-8859-1");
                    return s.substring(0, s.length() - 4);
                }
            } else {
                matched = b == '\r' ? 1 : 0;
            }
        }
    }

    static Map<String, String> parseHeaders(String head) {
        Map<String, String> headers = new TreeMap<>();
        String[] lines = head.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) {
                headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
            }
        }
        return headers;
    }

    static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        int length = parseInt(headers.get("content-length"));
        byte[] body = new byte[Math.max(0, length)];
        int off = 0;
        while (off < body.length) {
            int n = in.read(body, off, body.length - off);
            if (n < 0) {
                throw new SocketException("end of stream in body");
            }
            off += n;
        }
        return body;
    }

    /** The v1 text/parameters body: "Name: value" lines. */
    private static Map<String, String> parseParameters(byte[] body) {
        Map<String, String> map = new TreeMap<>();
        for (String l : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
            int c = l.indexOf(':');
            if (c > 0) {
                map.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
        }
        return map;
    }

    private static NSDictionary parsePlist(byte[] body) {
        try {
            NSObject o = PropertyListParser.parse(body);
            return o instanceof NSDictionary ? (NSDictionary) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String string(NSDictionary d, String key) {
        return d == null || !d.containsKey(key) ? null : d.objectForKey(key).toString();
    }

    private static String queryValue(String query, String key) {
        for (String p : query.split("&")) {
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static int parseInt(String s) {
        try {
            return (int) Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return -1f;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
