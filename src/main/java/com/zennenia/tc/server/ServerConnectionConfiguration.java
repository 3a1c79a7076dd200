/*
 * Supplies the server host, the gate, DB proxy and frames-grabber ports, and the TLS flag.
 */
package com.zennenia.tc.server;

public interface ServerConnectionConfiguration {
    public String getServerHost();

    public int getGatePort();

    public int getDBProxyPort();

    public int getFramesGrabberPort();

    public boolean useTLS();
}
