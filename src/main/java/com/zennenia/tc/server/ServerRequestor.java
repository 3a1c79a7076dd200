/*
 * Turns the callback-based Server.sendRequest into a blocking call. Each request gets its own
 * instance, which sends the request and waits on its monitor until the reply or timeout callback
 * wakes it. request returns the stored reply, or null when the send fails, the request times out
 * or the wait is interrupted.
 */
package com.zennenia.tc.server;

public class ServerRequestor implements ServerReplyListener {
    private Message replyMessage = null;

    private ServerRequestor() {
    }

    private void sendRequestAndWait(Message xRequestMessage, int iTimeoutMs) {
        // sendRequest is called while the monitor is held, so a reply callback on another thread
        // cannot notify until wait() has released the monitor, and the wake-up is not lost.
        synchronized (this) {
            ServerResult sendResult = Server.get().sendRequest(xRequestMessage, iTimeoutMs, this);
            // When the send fails, the method returns at once and request yields null.
            if (sendResult != ServerResult.OK) {
                return;
            }
            try {
                wait();
            } catch (Exception xE) {
            }
        }
    }

    public static Message request(Message xRequestMessage, int iTimeoutMs) {
        ServerRequestor instance = new ServerRequestor();
        instance.sendRequestAndWait(xRequestMessage, iTimeoutMs);
        return instance.replyMessage;
    }

    public static Message request(Message xRequestMessage) {
        // Uses a default timeout of 5000 ms.
        return request(xRequestMessage, 5000);
    }

    @Override
    public void onReplyReceived(Message xMessage) {
        try {
            // If cloneReply throws, replyMessage stays null, but the waiting thread is still
            // woken.
            replyMessage = xMessage.cloneReply();
        }
        catch (Exception xE) {
        }
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void onReplyTimedout() {
        synchronized (this) {
            // This wakes the waiter without a reply, so request returns null.
            notify();
        }
    }
}
