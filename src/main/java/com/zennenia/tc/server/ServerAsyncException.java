package com.zennenia.tc.server;

/**
 * An async message could not be sent to the server; the message names the result of the send.
 */
public class ServerAsyncException extends Exception {

    public ServerAsyncException(ServerResult serverResult) {
        // The exception text is the result's message text, so getMessage() reports how the send
        // ended.
        super(serverResult.getMsgText());
    }
}
