package com.zennenia.tc.server;

/**
 * For the tests of a window that takes an async message the stand-in server never sends (a
 * device's data): the message delivered to the listeners of its code, as the reader thread
 * delivers one from the server.
 */
public final class ServerAsyncs {

    private ServerAsyncs() {
    }

    /** Delivers the message, written with its async header, to the listeners of its code. */
    public static void receive(Message message) {
        message.setPosition(Message.HEADER_SIZE);
        ServerTransactionManager.get().dispatchMessage(message);
    }
}
