/*
 * Message client that passes option-tagged messages from BaseMessageClient to one MessageListener,
 * if one is set. The other callbacks, covering connection, authentication, heartbeat,
 * disconnection and the full or simple message forms, are only logged through IMLog.
 */
package com.hpplay.sdk.source.im;

public class MessageClient extends BaseMessageClient {
    private final String tag = "MessageClient";
    /**
     * May be null; incoming option messages are then logged and dropped.
     */
    private MessageListener listener;

    public MessageClient(String host, int port, String clientName, String clientType, String secretKey) {
        super(host, port, clientName, clientType, secretKey);
    }

    @Override
    protected void onMessageReceived(long option, String message) {
        IMLog.logDebugDetail(tag, "messageReceived opt: " + option + "  msg: " + message);
        if (listener != null) {
            listener.onMsg(option, message);
        }
    }

    /**
     * Replaces any earlier listener, and passing null stops delivery.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Only logs; the message and its ids are not passed to the listener.
     */
    @Override
    protected void onMessageReceivedAll(Long remoteChannelID, Long uid, Long option,
                                        Long sessionID, Long filter, String message) {
        IMLog.logInfoDetail(tag, "messageReceived all");
    }

    @Override
    protected void onSimpleMessageReceived(String message) {
        IMLog.logInfoDetail(tag, "messageReceived simple");
    }

    /**
     * Logs "connected" whether result is true or false.
     */
    @Override
    protected void onConnected(boolean result) {
        IMLog.logInfoDetail(tag, "connected");
    }

    @Override
    protected void onHeartBeatReceived() {
        IMLog.logDebugDetail(tag, "heartBeatReceived");
    }

    @Override
    protected void onAuthSuccess() {
        IMLog.logInfoDetail(tag, "authSuccess");
    }

    @Override
    protected void onDisconnected() {
        IMLog.logInfoDetail(tag, "disconnected");
    }
}
