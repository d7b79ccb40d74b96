/*
 * Keeps one line-based JSON connection to a relay: connect opens the socket, answers the relay's
 * challenge with an HMAC of its nonce, and then starts a reader thread and a ping schedule.
 * Incoming frames pass through dispatch to the abstract callbacks, and outgoing ones through
 * sendFrame, which shares this object's lock with connect and close. The socket, output and
 * heartbeat are shared by the caller, reader and heartbeat threads; close resets them. After a
 * close, connect can be called again and builds a new socket and reader.
 */
package com.hpplay.sdk.source.im;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One TCP connection to the IM relay. Frames are JSON objects, one a line (UTF-8), told apart by
 * "t":
 * <pre>
 * relay  -> client  {"t":"challenge","nonce":N}
 * client -> relay   {"t":"auth","name":clientName,"type":clientType,"sign":hex(HmacSHA256(secretKey, N))}
 * relay  -> client  {"t":"auth","code":200,"cid":channelId}   (any other code refuses and closes)
 * client -> relay   {"t":"ping"}                              relay -> client {"t":"pong"}
 * client -> relay   {"t":"msg","to":uid,"opt":option,"msg":text}
 * relay  -> client  {"t":"msg","from":channelId,"uid":uid,"opt":option,"sid":sessionId,"filter":f,"msg":text}
 * relay  -> client  {"t":"simple","msg":text}
 * </pre>
 * Callbacks run on this client's reader thread; subclasses implement them.
 */
public abstract class BaseMessageClient {
    private static final String TAG = "BaseMessageClient";
    /**
     * Serves as both the connect timeout and the read timeout during the handshake, so a relay
     * that sends no challenge or answer within 5 s fails the connect.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int HEARTBEAT_INTERVAL_MS = 30000;
    private final String host;
    private final int port;
    private final String clientName;
    private final String clientType;
    private final String secretKey;
    private Socket socket;
    private OutputStream output;
    private ScheduledExecutorService heartbeat;
    /**
     * Volatile so isConnected, which takes no lock, sees the reset that close makes on another
     * thread.
     */
    private volatile boolean authenticated;

    public BaseMessageClient(String host, int port, String clientName, String clientType, String secretKey) {
        this.host = host;
        this.port = port;
        this.clientName = clientName;
        this.clientType = clientType;
        // A null key is stored as an empty string so sign never calls getBytes on null.
        this.secretKey = secretKey == null ? "" : secretKey;
    }

    /**
     * Connects and authenticates; blocks, so call it off the main thread. True once the relay has
     * taken the secret key; the reader and the heartbeat then run until the connection ends.
     */
    public synchronized boolean connect() {
        // A call made while connected returns at once without a new handshake; being synchronized,
        // a call made during another call's handshake waits for it to finish.
        if (isConnected()) {
            return true;
        }
        BufferedReader reader;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            output = socket.getOutputStream();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        } catch (IOException e) {
            IMLog.logWarn(TAG, "connect " + host + ":" + port + " failed", e);
            // The client is reset before onConnected(false) runs; onDisconnected is not called on
            // this path, because no connection was made.
            close();
            onConnected(false);
            return false;
        }
        // onConnected(true) reports only that the TCP connection is up; a later handshake failure
        // is reported through onDisconnected instead.
        onConnected(true);
        try {
            // A first line that is not JSON, or the relay closing the stream, throws here and ends
            // in the catch below.
            JSONObject challenge = new JSONObject(readLine(reader));
            JSONObject auth = new JSONObject();
            auth.put("t", "auth");
            auth.put("name", clientName);
            auth.put("type", clientType);
            auth.put("sign", sign(challenge.optString("nonce")));
            write(auth);
            JSONObject answer = new JSONObject(readLine(reader));
            // optInt gives 0 when code is missing, so an answer without a code also counts as
            // refused.
            if (answer.optInt("code") != 200) {
                IMLog.logWarn(TAG, "auth refused " + answer);
                close();
                onDisconnected();
                return false;
            }
            // A dead relay shows as a read timeout: no pong within three heartbeats.
            socket.setSoTimeout(HEARTBEAT_INTERVAL_MS * 3);
        } catch (Exception e) {
            IMLog.logWarn(TAG, "auth failed", e);
            close();
            onDisconnected();
            return false;
        }
        // authenticated is set only after the handshake, so isConnected and send stay false until
        // then; the reader starts after onAuthSuccess, so that callback runs before any frame is
        // dispatched.
        authenticated = true;
        onAuthSuccess();
        startReader(socket, reader);
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the first ping goes out 30 s after auth and each later ping 30 s
        // after the previous one ends; a failed write closes the client, and close shuts this
        // executor down.
        heartbeat.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sendFrame("{\"t\":\"ping\"}");
            }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    public boolean isConnected() {
        return authenticated && socket != null && !socket.isClosed();
    }

    /**
     * Sends text to the client the relay knows by uid, tagged with option. False when not
     * connected or the write fails.
     */
    public boolean send(String toUid, long option, String message) {
        // The check takes no lock, so a close between here and sendFrame shows up as a null output
        // and a false result.
        if (!isConnected()) {
            IMLog.logWarn(TAG, "send while not connected, opt " + option);
            return false;
        }
        try {
            JSONObject frame = new JSONObject();
            frame.put("t", "msg");
            frame.put("to", toUid);
            frame.put("opt", option);
            frame.put("msg", message);
            return sendFrame(frame.toString());
        } catch (JSONException e) {
            IMLog.logWarning(TAG, e);
            return false;
        }
    }

    /**
     * The reader keeps the socket it was started for and closes on exit only if that socket is
     * still current, so a reader left from an old connection cannot close a newer one made by a
     * later connect.
     */
    private void startReader(final Socket current, final BufferedReader reader) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    // readLine returns null when the relay closes the stream, and it throws on a
                    // read timeout (90 s without a line) or after close; either way the loop ends.
                    while ((line = reader.readLine()) != null) {
                        dispatch(line);
                    }
                } catch (IOException e) {
                    IMLog.logDebug(TAG, "reader ended: " + e.getMessage());
                }
                synchronized (BaseMessageClient.this) {
                    if (socket == current) {
                        close();
                    }
                }
                // Called outside the lock on every reader exit, including one whose socket had
                // already been replaced.
                onDisconnected();
            }
        }, "im-reader-" + clientType);
        thread.setDaemon(true);
        thread.start();
    }

    private void dispatch(String line) {
        JSONObject frame;
        try {
            frame = new JSONObject(line);
        } catch (JSONException e) {
            IMLog.logWarn(TAG, "bad frame " + line);
            return;
        }
        String type = frame.optString("t");
        if ("pong".equals(type)) {
            onHeartBeatReceived();
        } else if ("simple".equals(type)) {
            onSimpleMessageReceived(frame.optString("msg"));
        } else if ("msg".equals(type)) {
            // optLong gives 0 for a missing or non-numeric field, so an absent from, uid, sid or
            // filter reaches the callback as 0; onMessageReceivedAll gets every field, then
            // onMessageReceived gets only the option and the text.
            long option = frame.optLong("opt");
            String message = frame.optString("msg");
            onMessageReceivedAll(frame.optLong("from"), frame.optLong("uid"), option,
                    frame.optLong("sid"), frame.optLong("filter"), message);
            onMessageReceived(option, message);
        } else {
            IMLog.logDebug(TAG, "frame ignored " + line);
        }
    }

    private String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            // Turns end of stream into an exception, so a relay that hangs up mid-handshake lands
            // in connect's catch.
            throw new IOException("closed by relay");
        }
        return line;
    }

    private void write(JSONObject frame) throws IOException {
        // This unlocked write is used only during the handshake, where connect already holds the
        // lock.
        output.write((frame.toString() + "\n").getBytes("UTF-8"));
        output.flush();
    }

    /**
     * Synchronized so a ping and a send never interleave their bytes on the stream; a write error
     * closes the whole client, which also ends the reader through its socket.
     */
    private synchronized boolean sendFrame(String frame) {
        if (output == null) {
            return false;
        }
        try {
            output.write((frame + "\n").getBytes("UTF-8"));
            output.flush();
            return true;
        } catch (IOException e) {
            IMLog.logWarn(TAG, "write failed", e);
            close();
            return false;
        }
    }

    private String sign(String nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
        byte[] digest = mac.doFinal(nonce.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two lowercase hex digits, so the 32-byte HmacSHA256 digest gives a
            // 64-character sign.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private synchronized void close() {
        authenticated = false;
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
        if (socket != null) {
            try {
                // Closing the socket makes the reader's blocked readLine throw, which lets that
                // thread exit.
                socket.close();
            } catch (IOException e) {
                IMLog.logWarning(TAG, e);
            }
        }
        // Clearing output makes sendFrame return false instead of writing to a closed stream; the
        // socket reference is kept, and because it is closed, isConnected returns false.
        output = null;
    }

    protected abstract void onMessageReceived(long option, String message);

    protected abstract void onMessageReceivedAll(Long remoteChannelID, Long uid, Long option,
                                                 Long sessionID, Long filter, String message);

    protected abstract void onSimpleMessageReceived(String message);

    protected abstract void onConnected(boolean result);

    protected abstract void onHeartBeatReceived();

    protected abstract void onAuthSuccess();

    protected abstract void onDisconnected();
}
