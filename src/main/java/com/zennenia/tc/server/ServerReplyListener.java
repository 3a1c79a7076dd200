/*
 * Callback that receives either a reply message or a reply timeout.
 */
package com.zennenia.tc.server;

public interface ServerReplyListener {

    void onReplyReceived(Message xMessage);

    void onReplyTimedout();
}
