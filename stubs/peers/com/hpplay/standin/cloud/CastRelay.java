/* Cloud stand-in part: cloud-cast connect, push and commands, and the IM relay socket answering as the remote TV. */
package com.hpplay.standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP: GET /im answers the relay socket's {"host","port"}; POST /glsb/Connect and /glsb/PushUrl
 * (push, or a command when "cmd" is set) act for the receivers named by --im, reached by uid.
 * The relay speaks the SDK's BaseMessageClient frames (one JSON object a line). Each receiver is
 * played here: it answers a connect with status {"st":2,"fe":"11"} to the sender's "cast"
 * channel, a push with {"st":1}, then {"st":0,"duration","period"} every second while playing,
 * {"st":2} on pause, {"st":3,"std":0} at the end; relevant info sent to its uid is answered on
 * the sending channel with the same option.
 */
public class CastRelay {
    private static final long OPTION_STATUS = 0;
    /** The sender's note that it took the connected status (PublicCastClient.OPTION_CONNECTED). */
    private static final long OPTION_CONNECTED = 1;
    /** The stand-in fetches no media, so every pushed video or audio plays as this long. */
    private static final int MEDIA_SECONDS = 60;
    private static final int STATUS_DELAY_MS = 300;
    private final CloudStandIn cloud;
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Playback> playbacks = new ConcurrentHashMap<>();
    private final AtomicLong nextChannelId = new AtomicLong(1);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ServerSocket server;

    public CastRelay(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    public void register(HttpServer http) {
        http.createContext("/im", exchange -> {
            CloudStandIn.log("GET /im -> relay port " + server.getLocalPort());
            respond(exchange, 200, "{\"host\":\"" + cloud.options.host + "\",\"port\":" + server.getLocalPort() + "}");
        });
        http.createContext("/glsb/Connect", this::handleConnect);
        http.createContext("/glsb/PushUrl", this::handlePush);
    }

    public void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(cloud.options.host));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "im-relay-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "im-relay");
        accept.setDaemon(true);
        accept.start();
        CloudStandIn.log("im relay on " + cloud.options.host + ":" + server.getLocalPort()
                + ", receivers " + cloud.options.imReceivers);
    }

    public void stop() {
        timer.shutdownNow();
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        for (Channel c : channels.values()) {
            c.close();
        }
    }

    // ---- HTTP: cloud-cast connect, push and commands ----

    private void handleConnect(HttpExchange exchange) throws IOException {
        Map<String, String> p = form(exchange);
        String uid = p.get("uid");
        Channel cast = channels.get(p.get("suid") + "/cast");
        CloudStandIn.log("POST /glsb/Connect from \"" + p.get("name") + "\" (" + p.get("suid") + ") to receiver " + uid);
        if (refused(exchange, uid, cast)) {
            return;
        }
        respond(exchange, 200, "{\"code\":200,\"msg\":\"ok\"}");
        timer.schedule(() -> cast.status(uid, "{\"sid\":\"" + p.get("rid") + "\",\"st\":2,\"fe\":\"11\"}"),
                STATUS_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void handlePush(HttpExchange exchange) throws IOException {
        Map<String, String> p = form(exchange);
        String uid = p.get("uid");
        String suid = p.get("suid");
        Channel cast = channels.get(suid + "/cast");
        String cmd = p.get("cmd");
        CloudStandIn.log("POST /glsb/PushUrl " + (cmd == null ? "push type " + p.get("type") + " " + p.get("url")
                + " from " + p.get("pos") + (p.containsKey("extra") ? " with extra" : "") : "cmd " + cmd + " value " + p.get("value"))
                + " session " + p.get("sid") + " to receiver " + uid);
        if (refused(exchange, uid, cast)) {
            return;
        }
        if (cmd == null) {
            Playback old = playbacks.put(suid, new Playback(cast, uid, p.get("sid"), p.get("type"), parseInt(p.get("pos"))));
            if (old != null) {
                old.end(null);
            }
            respond(exchange, 200, "{\"code\":200,\"msg\":\"ok\"}");
            playbacks.get(suid).begin();
            return;
        }
        Playback playback = playbacks.get(suid);
        if (playback == null || !playback.sid.equals(p.get("sid"))) {
            respond(exchange, 404, "{\"code\":404,\"msg\":\"no playback of this session\"}");
            return;
        }
        respond(exchange, 200, "{\"code\":200,\"msg\":\"ok\"}");
        int value = parseInt(p.get("value"));
        switch (cmd) {
            case "1": playback.resume(); break;
            case "2": playback.pause(); break;
            case "3":
                // The sender stopped it and already knows: no status.
                playbacks.remove(suid, playback);
                playback.end(null);
                break;
            case "4": playback.seek(value); break;
            case "5": playback.volume = value; CloudStandIn.log("receiver " + uid + " volume " + value); break;
            case "6": playback.volume = Math.min(100, playback.volume + 10); CloudStandIn.log("receiver " + uid + " volume " + playback.volume); break;
            case "7": playback.volume = Math.max(0, playback.volume - 10); CloudStandIn.log("receiver " + uid + " volume " + playback.volume); break;
            default: CloudStandIn.log("unknown command " + cmd);
        }
    }

    /** Answers 404 for a uid no receiver has, 409 when the sender has no IM channel for the answers. */
    private boolean refused(HttpExchange exchange, String uid, Channel cast) throws IOException {
        if (uid == null || !cloud.options.imReceivers.containsKey(uid)) {
            respond(exchange, 404, "{\"code\":404,\"msg\":\"receiver offline\"}");
            return true;
        }
        if (cast == null || cast.closed) {
            respond(exchange, 409, "{\"code\":409,\"msg\":\"sender not on the IM relay\"}");
            return true;
        }
        return false;
    }

    private class Playback {
        final Channel cast;
        final String uid;
        final String sid;
        final boolean photo;
        int position;
        int volume = 50;
        boolean playing;
        ScheduledFuture<?> ticker;

        Playback(Channel cast, String uid, String sid, String type, int position) {
            this.cast = cast;
            this.uid = uid;
            this.sid = sid == null ? "" : sid;
            this.photo = "103".equals(type);
            this.position = Math.max(0, position);
        }

        synchronized void begin() {
            playing = true;
            timer.schedule(() -> send("\"st\":1"), STATUS_DELAY_MS, TimeUnit.MILLISECONDS);
            if (!photo) {
                ticker = timer.scheduleAtFixedRate(this::tick, 1000, 1000, TimeUnit.MILLISECONDS);
            }
        }

        synchronized void tick() {
            if (!playing) {
                return;
            }
            position = Math.min(MEDIA_SECONDS, position + 1);
            send("\"st\":0,\"duration\":\"" + MEDIA_SECONDS + "\",\"period\":\"" + position + "\"");
            if (position >= MEDIA_SECONDS) {
                playbacks.remove(cast.name, this);
                end("\"st\":3,\"std\":0");
            }
        }

        synchronized void pause() {
            playing = false;
            send("\"st\":2");
        }

        synchronized void resume() {
            playing = true;
            send("\"st\":1");
        }

        synchronized void seek(int seconds) {
            position = Math.max(0, Math.min(MEDIA_SECONDS, seconds));
            CloudStandIn.log("receiver " + uid + " seek to " + position + " s");
        }

        synchronized void end(String status) {
            playing = false;
            if (ticker != null) {
                ticker.cancel(false);
            }
            if (status != null) {
                send(status);
            }
        }

        private void send(String fields) {
            cast.status(uid, "{\"sid\":\"" + sid + "\"," + fields + "}");
        }
    }

    // ---- IM relay ----

    private void serve(Socket socket) {
        Channel channel = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            String nonce = hex(bytes);
            write(out, "{\"t\":\"challenge\",\"nonce\":\"" + nonce + "\"}");
            String line = in.readLine();
            if (line == null) {
                return;
            }
            JsonObject auth = JsonParser.parseString(line).getAsJsonObject();
            String name = str(auth, "name");
            String type = str(auth, "type");
            String sign = str(auth, "sign");
            String secret = cloud.options.appSecret;
            boolean ok = name != null && type != null && sign != null && secret != null && sign.equals(hmac(secret, nonce));
            CloudStandIn.log("im sign-in " + name + "/" + type + (ok ? " ok" : " refused"));
            if (!ok) {
                write(out, "{\"t\":\"auth\",\"code\":401}");
                socket.close();
                return;
            }
            channel = new Channel(nextChannelId.getAndIncrement(), name, type, socket, out);
            Channel old = channels.put(name + "/" + type, channel);
            if (old != null) {
                old.close();
            }
            write(out, "{\"t\":\"auth\",\"code\":200,\"cid\":" + channel.id + "}");
            while ((line = in.readLine()) != null) {
                JsonObject frame = JsonParser.parseString(line).getAsJsonObject();
                String t = str(frame, "t");
                if ("ping".equals(t)) {
                    CloudStandIn.log("im ping from " + name + "/" + type);
                    channel.send("{\"t\":\"pong\"}");
                } else if ("msg".equals(t)) {
                    onMessage(channel, str(frame, "to"), frame.has("opt") ? frame.get("opt").getAsLong() : 0, str(frame, "msg"));
                } else {
                    CloudStandIn.log("im frame ignored from " + name + ": " + line);
                }
            }
        } catch (Exception e) {
            CloudStandIn.log("im channel ended: " + e);
        } finally {
            if (channel != null) {
                channels.remove(channel.name + "/" + channel.type, channel);
                channel.close();
            } else {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** A message to a receiver's uid: the receiver (played here) takes it; to anyone else it is undeliverable. */
    private void onMessage(Channel from, String to, long option, String message) {
        CloudStandIn.log("im msg opt " + option + " from " + from.name + "/" + from.type + " to " + to + ": " + message);
        if (to == null || !cloud.options.imReceivers.containsKey(to)) {
            from.send("{\"t\":\"simple\",\"msg\":" + quote("offline " + to) + "}");
            return;
        }
        if (option == OPTION_CONNECTED) {
            CloudStandIn.log("receiver " + to + " linked with sender " + from.name);
            return;
        }
        JsonObject payload;
        try {
            payload = JsonParser.parseString(message).getAsJsonObject();
        } catch (Exception e) {
            from.message(to, option, "{\"code\":400,\"opt\":" + option + ",\"msg\":\"not a payload\"}");
            return;
        }
        if (payload.has("reply") && !payload.get("reply").getAsBoolean()) {
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("opt", option);
        answer.addProperty("sid", str(payload, "sid"));
        answer.addProperty("received", str(payload, "data"));
        from.message(to, option, answer.toString());
    }

    private class Channel {
        final long id;
        final String name;
        final String type;
        final Socket socket;
        final OutputStream out;
        volatile boolean closed;

        Channel(long id, String name, String type, Socket socket, OutputStream out) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.socket = socket;
            this.out = out;
        }

        /** A receiver's status message on the cast channel. */
        void status(String fromUid, String json) {
            message(fromUid, OPTION_STATUS, json);
        }

        void message(String fromUid, long option, String text) {
            CloudStandIn.log("im to " + name + "/" + type + " opt " + option + ": " + text);
            send("{\"t\":\"msg\",\"from\":0,\"uid\":" + asLong(fromUid) + ",\"opt\":" + option
                    + ",\"sid\":0,\"filter\":0,\"msg\":" + quote(text) + "}");
        }

        synchronized void send(String frame) {
            try {
                write(out, frame);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- helpers ----

    private static void write(OutputStream out, String frame) throws IOException {
        out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            body = body.isEmpty() ? query : body + "&" + query;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String quote(String text) {
        return new com.google.gson.JsonPrimitive(text).toString();
    }

    private static long asLong(String uid) {
        try {
            return Long.parseLong(uid);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String hmac(String secret, String nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
