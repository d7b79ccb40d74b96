/*
 * Keeps one reverse socket to a receiver, shared by three kinds of work: sends and pings run as
 * tasks on a worker pool, a daemon reader thread parses incoming messages, and close can come from
 * any thread. The socket, its buffered input and the reader are swapped together under the object
 * lock. Each reader checks that its socket is still the current one, so the thread of a closed or
 * replaced socket stops on its own. Everything received, and every send failure, reaches only the
 * most recent listener.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.common.utils.LeLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The reverse event channel to a receiver. send() opens the socket when needed and writes the
 * upgrade request; from then on every message arriving on the socket goes to the last listener:
 * replies (such as "101 Switching Protocols") as their whole text, and the receiver's event
 * requests as their body (a plist), each answered with 200. close() ends it; a later send opens
 * a new socket.
 */
public class Connection {
    private static final String TAG = "Connection";
    private final String ip;
    private final int port;
    private final String sessionId;
    private final String screenCode;
    private final ThreadPoolExecutor worker = ProtocolClient.newWorker("ReverseConnection");
    /**
     * Volatile because the reader thread compares against it on every loop to decide whether it is
     * still current.
     */
    private volatile Socket socket;
    private volatile InputStream input;
    private volatile ResultListener listener;
    /**
     * Non-null while a reader runs for the current socket; read and written only under the object
     * lock.
     */
    private Thread reader;

    public Connection(String ip, int port) {
        this(ip, port, null, null);
    }

    /** The screen code, when given, is sent (with the session id) right after connecting. */
    public Connection(String ip, int port, String sessionId, String screenCode) {
        this.ip = ip;
        this.port = port;
        this.sessionId = sessionId;
        this.screenCode = screenCode;
    }

    public void send(final ResultListener l, final byte[]... parts) {
        // Set before the task runs, so a reply to an earlier send still in flight goes to this
        // newer listener.
        listener = l;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = open();
                    OutputStream out = s.getOutputStream();
                    synchronized (Connection.this) {
                        // Null parts are skipped, so an optional slot such as a body can be passed
                        // as null.
                        for (byte[] part : parts) {
                            if (part != null) {
                                out.write(part);
                            }
                        }
                        out.flush();
                    }
                    // The reader starts only after the request is written, and at most once per
                    // socket.
                    startReader(s);
                } catch (Exception e) {
                    LeLog.w(TAG, "send failed: " + e);
                    // A failed write or a refused screen code drops the socket, and the listener
                    // gets text beginning with "failed: " instead of a reply.
                    close();
                    deliver("failed: " + e.getMessage());
                }
            }
        });
    }

    /** Makes sure the events of the open channel are being read. */
    public void startListening() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                if (s != null && !s.isClosed()) {
                    startReader(s);
                }
            }
        });
    }

    /** Keeps the channel alive: a ping request the receiver does not answer. */
    public void ping() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                if (s == null || s.isClosed()) {
                    return;
                }
                try {
                    // No reply is awaited, and a failed write is only logged; the socket stays in
                    // place until close or the next failed send.
                    s.getOutputStream().write("GET /ping HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    LeLog.w(TAG, "ping failed: " + e);
                }
            }
        });
    }

    public void close() {
        Socket s;
        // Clearing the fields under the lock makes the reader's s == socket check fail, so its
        // loop ends and the read error that closing causes is not logged.
        synchronized (this) {
            s = socket;
            socket = null;
            input = null;
            reader = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LeLog.w(TAG, e);
            }
        }
    }

    private Socket open() throws IOException {
        // An open socket is reused; after close the field is null and a fresh socket is made.
        Socket s = socket;
        if (s != null && !s.isClosed()) {
            return s;
        }
        s = ProtocolClient.openSocket(ip, port);
        // Events may be minutes apart.
        s.setSoTimeout(0);
        // The reader gets this same buffered stream, so bytes buffered during authSetup are not
        // lost.
        InputStream in = new BufferedInputStream(s.getInputStream());
        if (screenCode != null) {
            // The screen-code exchange runs before the socket becomes current, so no reader can
            // take its reply.
            String result = ProtocolClient.authSetup(s.getOutputStream(), in, sessionId, screenCode);
            if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
                s.close();
                throw new SocketException("screen code refused: " + result);
            }
        }
        synchronized (this) {
            socket = s;
            input = in;
        }
        return s;
    }

    private synchronized void startReader(final Socket s) {
        // Nothing is started if a reader already runs or the socket was replaced between open and
        // this call.
        if (reader != null || s != socket) {
            return;
        }
        final InputStream in = input;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s, in);
            }
        }, "ReverseConnectionReader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s, InputStream in) {
        try {
            // The loop ends when close or a new open swaps the socket, or when readRawMessage
            // returns null at the end of the stream.
            while (s == socket) {
                byte[][] message = ProtocolClient.readRawMessage(in);
                if (message == null) {
                    break;
                }
                String head = new String(message[0], "UTF-8");
                // A reply goes on as head, blank line and body, for example the 101 answer to the
                // reverse request.
                if (head.startsWith("HTTP/")) {
                    deliver(head + "\r\n\r\n" + new String(message[1], "UTF-8"));
                } else {
                    // An event request from the receiver: acknowledge it, hand on its body.
                    synchronized (this) {
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                        s.getOutputStream().flush();
                    }
                    // An event with an empty body goes on as its request head instead.
                    deliver(message[1].length > 0 ? new String(message[1], "UTF-8") : head);
                }
            }
        } catch (IOException e) {
            if (s == socket) {
                LeLog.w(TAG, "event channel ended: " + e);
            }
        }
        // reader is cleared only while this socket is current, so a later send on it can start a
        // new reader; for a replaced socket, close has already cleared it.
        synchronized (this) {
            if (s == socket) {
                reader = null;
            }
        }
    }

    private void deliver(String text) {
        ResultListener l = listener;
        if (l != null) {
            // Listener exceptions are logged so that they cannot end the reader loop.
            try {
                l.onResult(text);
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }
    }
}
