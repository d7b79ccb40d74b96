/*
 * Runs a request and reply exchange over one TCP socket. connect opens the socket and, when given
 * a screen code, authenticates with it; send writes request bytes and reads back one HTTP-style
 * message; close drops the socket. All three queue tasks on one single-thread executor, so replies
 * never interleave and each task sees the socket, input and connected state that the task before
 * it left. readRawMessage frames each reply: it reads up to the blank line, then exactly
 * Content-Length body bytes. getOutputStream gives a streaming encoder direct, flushed writes to
 * the same socket outside that queue.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One TCP control connection to a receiver. connect and send run in call order on one worker
 * thread, so every send reads the reply to its own request; callbacks run on that thread.
 */
public class ProtocolClient {
    private static final String TAG = "ProtocolClient";
    /**
     * Milliseconds. The 5000 ms limit bounds Socket.connect. The 10000 ms read timeout makes a
     * silent receiver end readMessage with an exception, which send reports as "failed: ..." and
     * answers by closing the socket.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    public static final String RESULT_SUCCESS = "success";

    public interface ConnectCallback {
        /**
         * @param result "success", the status code the receiver refused the screen code with
         *               ("603", "453"), or "failed: reason"
         */
        void onResult(String result);
    }

    /**
     * One thread with an unbounded queue, so tasks run strictly in the order connect, send and
     * close were called.
     */
    private final ThreadPoolExecutor worker;
    /**
     * Volatile because isConnected and getOutputStream read these fields from caller threads while
     * the worker writes them.
     */
    private volatile Socket socket;
    private volatile InputStream input;
    private volatile boolean connected;

    public ProtocolClient() {
        worker = newWorker("ProtocolClient");
    }

    /**
     * One core and one maximum thread, with a 30 s idle time. allowCoreThreadTimeOut lets even the
     * core thread end when the queue stays empty, and the next execute starts a fresh daemon
     * thread. Daemon threads never keep the process alive.
     */
    static ThreadPoolExecutor newWorker(final String name) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Skips authentication: the callback gets "success" as soon as the TCP connection is open.
     */
    public void connect(String ip, int port, ConnectCallback callback) {
        connect(ip, port, null, null, callback);
    }

    /**
     * Connects, then, when a screen code is given, sends it (as md5Code) with the session id and
     * reports "success" only for a 200 reply; otherwise the reply's status code.
     */
    public void connect(final String ip, final int port, final String sessionId, final String screenCode,
                        final ConnectCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // Drops any previous connection first, so calling connect again reconnects
                    // instead of leaking the old socket.
                    closeSocket();
                    Socket s = openSocket(ip, port);
                    socket = s;
                    // The buffered stream is kept in a field and reused by every later send. Bytes
                    // it has read ahead from the socket then stay available for the next
                    // readMessage.
                    input = new BufferedInputStream(s.getInputStream());
                    result = screenCode == null ? RESULT_SUCCESS : authSetup(s.getOutputStream(), input, sessionId, screenCode);
                    // Only an exact "success" marks the client usable. An auth refusal such as
                    // "603" closes the fresh socket again, so send will throw "not connected".
                    connected = RESULT_SUCCESS.equals(result);
                    if (!connected) {
                        closeSocket();
                    }
                } catch (Exception e) {
                    LeLog.w(TAG, "connect " + ip + ":" + port + " failed: " + e);
                    closeSocket();
                    // getMessage may be null, which yields "failed: null". Callers can still tell
                    // a failure by the "failed" prefix.
                    result = "failed: " + e.getMessage();
                }
                if (callback != null) {
                    // A throwing callback is only logged, so the worker thread survives for the
                    // queued tasks.
                    try {
                        callback.onResult(result);
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }
                }
            }
        });
    }

    static Socket openSocket(String ip, int port) throws IOException {
        // A null ip or a port of 0 or less fails before any socket is created. connect turns this
        // into a "failed: no address ..." result.
        if (ip == null || port <= 0) {
            throw new SocketException("no address " + ip + ":" + port);
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
        // Turns off Nagle's delay, so a short request goes out at once instead of waiting to be
        // merged with later data.
        s.setTcpNoDelay(true);
        s.setSoTimeout(READ_TIMEOUT);
        return s;
    }

    /** Sends the screen code; returns "success" for 200, else the status code of the reply. */
    static String authSetup(OutputStream out, InputStream in, String sessionId, String screenCode) throws IOException {
        // Example: sessionId "S1" adds an X-Apple-Session-ID line; null leaves that line out. The
        // screen code is sent only after passing through HapplayUtils.md5Code.
        String request = "POST /auth-setup HTTP/1.1\r\n"
                + "Content-Length: 0\r\n"
                + "User-Agent: HappyCast5,0/500.0\r\n"
                + (sessionId == null ? "" : "X-Apple-Session-ID: " + sessionId + "\r\n")
                + "Screen-Code: " + HapplayUtils.md5Code(screenCode) + "\r\n\r\n";
        // ISO-8859-1 maps each char to one byte, which matches the ASCII header text.
        out.write(request.getBytes("ISO-8859-1"));
        out.flush();
        String reply = readMessage(in);
        if (reply == null) {
            throw new SocketException("closed by receiver");
        }
        // The status line is split into at most three fields. "HTTP/1.1 200 OK" gives code "200",
        // so the result is "success". "HTTP/1.1 453 X" gives "453". A reply with no space is
        // returned whole.
        String[] status = reply.split(" ", 3);
        String code = status.length > 1 ? status[1] : reply;
        return "200".equals(code) ? RESULT_SUCCESS : code;
    }

    /**
     * Writes the parts as one request and hands the reply (headers and body) to the listener.
     */
    public void send(final ResultListener listener, final byte[]... parts) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                // Takes one snapshot of the socket, so the later identity check compares against
                // the socket that was actually written to.
                Socket s = socket;
                try {
                    if (s == null || !connected) {
                        throw new SocketException("not connected");
                    }
                    OutputStream out = s.getOutputStream();
                    // Parts are written back to back in argument order with one flush. Null parts
                    // are skipped, so an optional body can be passed as null.
                    for (byte[] part : parts) {
                        if (part != null) {
                            out.write(part);
                        }
                    }
                    out.flush();
                    // Reads from the shared buffered input of the current connection. One call
                    // consumes exactly one reply, so the next send starts at the next message.
                    result = readMessage(input);
                    if (result == null) {
                        throw new SocketException("closed by receiver");
                    }
                } catch (Exception e) {
                    LeLog.w(TAG, "send failed: " + e);
                    // Closes the connection only while the field still holds the socket this task
                    // used. A failed send leaves the client disconnected until connect is called
                    // again.
                    if (s != null && s == socket) {
                        closeSocket();
                    }
                    result = "failed: " + e.getMessage();
                }
                if (listener != null) {
                    try {
                        listener.onResult(result);
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * Reads one HTTP-style message: the head up to the blank line and Content-Length bytes of
     * body. Returns null at the end of the stream.
     */
    static String readMessage(InputStream in) throws IOException {
        byte[][] message = readRawMessage(in);
        if (message == null) {
            return null;
        }
        // The head and body come back joined by the blank line and decoded as UTF-8. Listeners get
        // the full message text, not just the status.
        return new String(message[0], "UTF-8") + "\r\n\r\n" + new String(message[1], "UTF-8");
    }

    /** {head without the blank line, body}, or null at the end of the stream. */
    static byte[][] readRawMessage(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Holds the last four bytes read: each shift pushes the oldest byte out of the int. After
        // the bytes CR LF CR LF it equals 0x0d0a0d0a.
        int last4 = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            // Line ends before the first head byte are skipped, so stray CR/LF left between
            // messages do not end the head early.
            if (head.size() == 0 && (b == '\r' || b == '\n')) {
                continue;
            }
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                break;
            }
        }
        byte[] headBytes = head.toByteArray();
        // The loop breaks only after four bytes matched, so the head is at least four bytes long
        // and removing the terminator never goes negative.
        byte[] headOnly = new byte[headBytes.length - 4];
        System.arraycopy(headBytes, 0, headOnly, 0, headOnly.length);
        int length = contentLength(new String(headOnly, "ISO-8859-1"));
        byte[] body = new byte[length];
        int off = 0;
        // A single read may return fewer bytes than asked for, so the loop repeats until the whole
        // body has arrived. A stream that ends mid-body throws rather than returning a short body.
        while (off < length) {
            int n = in.read(body, off, length - off);
            if (n < 0) {
                throw new SocketException("end of stream in body");
            }
            off += n;
        }
        return new byte[][]{headOnly, body};
    }

    /**
     * Header names match case-insensitively. "content-length: 12" gives 12; "-5" is raised to 0;
     * "abc" or a missing header gives 0, which means an empty body.
     */
    private static int contentLength(String head) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    return Math.max(0, Integer.parseInt(line.substring(colon + 1).trim()));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public boolean isConnected() {
        Socket s = socket;
        // Reads volatile state without going through the worker, so this can still return true
        // while a close is queued.
        return connected && s != null && !s.isClosed();
    }

    /**
     * The socket's output as a FileOutputStream, for the mirror encoder: its getChannel() writes
     * to the socket. Null when not connected.
     */
    public FileOutputStream getOutputStream() {
        Socket s = socket;
        if (s == null || s.isClosed()) {
            return null;
        }
        try {
            return new SocketFileOutputStream(s);
        } catch (IOException e) {
            LeLog.w(TAG, e);
            return null;
        }
    }

    /**
     * Closes the connection after the requests already handed to send have gone out (a player's
     * release sends its stop request first); connect may be called again afterwards.
     */
    public void close() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                connected = false;
                closeSocket();
            }
        });
    }

    /**
     * The fields are cleared before the close, so a socket that is being torn down is never handed
     * out again. connected is left for the caller to set.
     */
    private void closeSocket() {
        Socket s = socket;
        socket = null;
        input = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LeLog.w(TAG, e);
            }
        }
    }

    /** A FileOutputStream (the type the encoder holds) whose writes and channel go to a socket. */
    private static class SocketFileOutputStream extends FileOutputStream {
        private final Socket socket;
        private final OutputStream out;
        private final SocketFileChannel channel;

        SocketFileOutputStream(Socket socket) throws IOException {
            // The base class is given an invalid, unopened descriptor. Every write, flush,
            // getChannel and close is overridden to use the socket instead of that descriptor.
            super(new FileDescriptor());
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.channel = new SocketFileChannel(socket, out);
        }

        @Override
        public void write(int b) throws IOException {
            // Locks on out, which the wrapper and its channel share, so a single-byte write cannot
            // land inside another write from them.
            synchronized (out) {
                out.write(b);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Flushes after every block, so encoded data leaves immediately instead of waiting in
            // a buffer.
            synchronized (out) {
                out.write(b, off, len);
                out.flush();
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public FileChannel getChannel() {
            return channel;
        }

        @Override
        public void close() throws IOException {
            // FileChannel.close runs implCloseChannel, which closes the socket itself.
            // ProtocolClient's socket field is not cleared, but isConnected then sees isClosed.
            channel.close();
        }
    }

    /** Only the write side is meaningful: a socket has no position, size or mapping. */
    private static class SocketFileChannel extends FileChannel {
        private final Socket socket;
        private final OutputStream out;
        /**
         * Counts bytes written through this channel; position and size both report it. Example:
         * writes of 100 and 28 bytes make position() return 128.
         */
        private long written;

        SocketFileChannel(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            // Copies all remaining bytes, which moves src's position to its limit, as callers of a
            // channel write expect.
            int n = src.remaining();
            byte[] bytes = new byte[n];
            src.get(bytes);
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
            written += n;
            return n;
        }

        @Override
        public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
            // Gathers srcs[offset] through srcs[offset + length - 1] into one array. The frame
            // then goes out in a single locked write and flush, not one write per buffer.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = offset; i < offset + length; i++) {
                byte[] bytes = new byte[srcs[i].remaining()];
                srcs[i].get(bytes);
                all.write(bytes);
            }
            byte[] bytes = all.toByteArray();
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
            written += bytes.length;
            return bytes.length;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            // Reading, seeking, mapping and locking all throw IOException. The channel supports
            // only sequential writes.
            throw new IOException("write-only");
        }

        @Override
        public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
            throw new IOException("write-only");
        }

        @Override
        public long position() {
            return written;
        }

        @Override
        public FileChannel position(long newPosition) throws IOException {
            throw new IOException("not seekable");
        }

        @Override
        public long size() {
            return written;
        }

        @Override
        public FileChannel truncate(long size) throws IOException {
            throw new IOException("not seekable");
        }

        @Override
        public void force(boolean metaData) throws IOException {
            // Nothing is written to disk; forcing only flushes the socket stream.
            out.flush();
        }

        @Override
        public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
            throw new IOException("write-only");
        }

        @Override
        public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
            throw new IOException("not seekable");
        }

        @Override
        public int read(ByteBuffer dst, long position) throws IOException {
            throw new IOException("write-only");
        }

        @Override
        public int write(ByteBuffer src, long position) throws IOException {
            throw new IOException("not seekable");
        }

        @Override
        public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
            throw new IOException("not mappable");
        }

        @Override
        public FileLock lock(long position, long size, boolean shared) throws IOException {
            throw new IOException("not lockable");
        }

        @Override
        public FileLock tryLock(long position, long size, boolean shared) throws IOException {
            throw new IOException("not lockable");
        }

        @Override
        protected void implCloseChannel() throws IOException {
            socket.close();
        }
    }
}
