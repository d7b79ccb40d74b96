/*
 * Receiver stand-in part (not a rebuilt product): the mirror set-up and stream sink, on 127.0.0.1
 * only. It answers the mirror set-up requests that arrive on the Lelink port (through
 * LelinkServer.addHandler): v1 "GET /stream.xml", v2 "GET /mirror/info", "POST /mirror/setup" and
 * "POST /mirror/record". It takes the stream on its own TCP port (named in those replies), reads
 * the v1 "POST /stream" info header and then the 128-byte packet headers, printing each packet's
 * type and size, and sinks RTP audio on UDP at the Lelink port number (the advertised "raop").
 * Nothing is decoded or shown.
 */
package com.hpplay.standin.receiver;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The display size is fixed at 1920x1080 here, whatever screen the host has, while a real receiver
 * reports its own display.
 */
public class MirrorSink {
    /** The display this receiver reports. */
    static final int DISPLAY_WIDTH = 1920;
    static final int DISPLAY_HEIGHT = 1080;
    private static final int PACKET_HEADER = 128;
    /** Audio packets are many; one line for the first and then one per this many. */
    private static final int AUDIO_LOG_EVERY = 100;

    private final ReceiverStandIn receiver;
    /** Whether v2 sessions are asked to encrypt their IDR frames. */
    public volatile boolean encrypt = true;
    /** Every line this part printed, without the prefix, for tests to read. */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final List<Socket> streams = new CopyOnWriteArrayList<>();
    private ServerSocket streamServer;
    private DatagramSocket audioSocket;

    public MirrorSink(ReceiverStandIn receiver) {
        this.receiver = receiver;
    }

    /** Needs the Lelink server started: the set-up arrives on its port and audio uses its number. */
    public void start() throws IOException {
        InetAddress host = InetAddress.getByName(receiver.options.host);
        streamServer = new ServerSocket(0, 50, host);
        audioSocket = new DatagramSocket(new InetSocketAddress(host, receiver.lelink.getPort()));
        receiver.lelink.addHandler(this::handle);
        daemon("mirror-standin-accept", () -> {
            while (!streamServer.isClosed()) {
                try {
                    Socket s = streamServer.accept();
                    streams.add(s);
                    daemon("mirror-standin-stream", () -> readStream(s));
                } catch (IOException e) {
                    break;
                }
            }
        });
        daemon("mirror-standin-audio", this::readAudio);
        log("stream port " + getStreamPort() + ", audio port " + audioSocket.getLocalPort());
    }

    public void stop() {
        try {
            if (streamServer != null) {
                streamServer.close();
            }
        } catch (IOException ignored) {
        }
        if (audioSocket != null) {
            audioSocket.close();
        }
        for (Socket s : streams) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        streams.clear();
    }

    public int getStreamPort() {
        return streamServer.getLocalPort();
    }

    private void log(String line) {
        lines.add(line);
        ReceiverStandIn.log("mirror " + line);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- set-up on the Lelink port ----

    private boolean handle(String head, byte[] body, Socket socket) throws IOException {
        if (streamServer.isClosed()) {
            // Stopped: the requests fall through to the Lelink server, which knows none of them.
            return false;
        }
        String requestLine = head.split("\r\n", 2)[0];
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[0] + " " + parts[1] : requestLine;
        OutputStream out = socket.getOutputStream();
        NSDictionary reply = new NSDictionary();
        switch (target) {
            case "GET /stream.xml":
                reply.put("width", DISPLAY_WIDTH);
                reply.put("height", DISPLAY_HEIGHT);
                reply.put("refreshRate", 1.0 / 60);
                reply.put("version", "150.33");
                reply.put("dataPort", getStreamPort());
                log("v1 set-up GET /stream.xml -> stream port " + getStreamPort());
                break;
            case "GET /mirror/info":
                reply.put("width", DISPLAY_WIDTH);
                reply.put("height", DISPLAY_HEIGHT);
                reply.put("name", receiver.options.name);
                log("v2 set-up GET /mirror/info");
                break;
            case "POST /mirror/setup": {
                NSDictionary request = parse(body);
                if (request == null) {
                    log("v2 set-up POST /mirror/setup without a plist body");
                    write(out, "400 Bad Request", null);
                    return true;
                }
                reply.put("dataPort", getStreamPort());
                reply.put("audioPort", audioSocket.getLocalPort());
                reply.put("encrypt", encrypt && request.containsKey("aeskey") && request.containsKey("aesiv"));
                log("v2 set-up POST /mirror/setup " + value(request, "width") + "x" + value(request, "height")
                        + " fps=" + value(request, "fps") + " audioMode=" + value(request, "audioMode")
                        + " keys=" + (request.containsKey("aeskey") && request.containsKey("aesiv"))
                        + " -> stream port " + getStreamPort() + " encrypt=" + reply.objectForKey("encrypt"));
                break;
            }
            case "POST /mirror/record":
                log("v2 set-up POST /mirror/record");
                write(out, "200 OK", null);
                return true;
            default:
                return false;
        }
        write(out, "200 OK", reply.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static NSDictionary parse(byte[] body) {
        try {
            NSObject o = PropertyListParser.parse(body);
            return o instanceof NSDictionary ? (NSDictionary) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String value(NSDictionary d, String key) {
        NSObject o = d.objectForKey(key);
        return o == null ? "-" : o.toString();
    }

    private static void write(OutputStream out, String status, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (body != null) {
            head.append("Content-Type: text/x-apple-plist+xml\r\n");
        }
        head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        synchronized (out) {
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        }
    }

    // ---- the stream ----

    private void readStream(Socket socket) {
        int packets = 0;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            log("stream connected from " + socket.getRemoteSocketAddress());
            byte[] header = new byte[PACKET_HEADER];
            byte[] scratch = new byte[64 * 1024];
            in.readFully(header, 0, 4);
            if (new String(header, 0, 4, StandardCharsets.ISO_8859_1).equals("POST")) {
                String head = "POST" + LelinkServer.readHead(in);
                byte[] plist = LelinkServer.readBody(in, LelinkServer.parseHeaders(head));
                NSDictionary info = parse(plist);
                log("stream info " + head.split("\r\n", 2)[0] + " plist " + plist.length + "B"
                        + (info == null ? "" : " deviceId=" + value(info, "deviceId") + " version=" + value(info, "version")));
                in.readFully(header, 0, 4);
            }
            while (true) {
                in.readFully(header, 4, PACKET_HEADER - 4);
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int size = b.getInt(0);
                int type = b.getShort(4) & 0xffff;
                if (size < 0) {
                    throw new IOException("bad packet size " + size);
                }
                for (int left = size; left > 0; left -= Math.min(left, scratch.length)) {
                    in.readFully(scratch, 0, Math.min(left, scratch.length));
                }
                packets++;
                log("packet type=" + type + " size=" + size);
                in.readFully(header, 0, 4);
            }
        } catch (EOFException e) {
            log("stream closed after " + packets + " packets");
        } catch (IOException e) {
            log("stream ended after " + packets + " packets: " + e.getMessage());
        } finally {
            streams.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readAudio() {
        byte[] buffer = new byte[4096];
        int count = 0;
        while (!audioSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                audioSocket.receive(packet);
            } catch (IOException e) {
                break;
            }
            if (count++ % AUDIO_LOG_EVERY == 0 && packet.getLength() >= 12) {
                int payloadType = buffer[1] & 0x7f;
                int sequence = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                log("audio rtp pt=" + payloadType + " seq=" + sequence + " size=" + packet.getLength()
                        + " (" + count + " packets)");
            }
        }
    }
}
