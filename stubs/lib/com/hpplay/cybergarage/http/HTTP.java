/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * plain HTTP/1.1 over a socket, for the requests HttpURLConnection refuses (GENA SUBSCRIBE) and for
 * SOAP, and the reader for the NOTIFY requests the event server gets.
 */
package com.hpplay.cybergarage.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class HTTP {
    private HTTP() {
    }

    /** A request or a response: its first line, headers (names in any case) and body. */
    public static class Message {
        public String startLine = "";
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body = new byte[0];

        public String getHeader(String name) {
            String v = headers.get(name);
            return v == null ? "" : v;
        }

        /** For a response: its status code, or -1. */
        public int getStatusCode() {
            String[] parts = startLine.split(" ");
            try {
                return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** For a request: its method. */
        public String getMethod() {
            int sp = startLine.indexOf(' ');
            return sp < 0 ? startLine : startLine.substring(0, sp);
        }
    }

    /** Sends one request (Connection: close) and reads the whole response. */
    public static Message request(String method, URL url, Map<String, String> headers, String body,
                                  int timeoutMs) throws IOException {
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        sb.append("HOST: ").append(url.getHost()).append(':').append(port).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        sb.append("Content-Length: ").append(content.length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            return read(socket.getInputStream(), true);
        }
    }

    /** Reads one message; a response with no length runs to the end of the stream. */
    public static Message read(InputStream in, boolean response) throws IOException {
        Message msg = new Message();
        msg.startLine = readLine(in);
        if (msg.startLine == null) {
            throw new IOException("connection closed before a message");
        }
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                msg.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if ("chunked".equalsIgnoreCase(msg.getHeader("Transfer-Encoding"))) {
            msg.body = readChunked(in);
        } else if (!msg.getHeader("Content-Length").isEmpty()) {
            msg.body = readFully(in, Integer.parseInt(msg.getHeader("Content-Length")));
        } else if (response) {
            msg.body = readFully(in, -1);
        }
        return msg;
    }

    public static void writeResponse(OutputStream out, int code, String reason) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (length < 0 || remaining > 0) {
            int n = in.read(chunk, 0, length < 0 ? chunk.length : Math.min(chunk.length, remaining));
            if (n < 0) {
                break;
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            int semi = line.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            if (size == 0) {
                break;
            }
            buf.write(readFully(in, size));
            readLine(in);
        }
        return buf.toByteArray();
    }
}
