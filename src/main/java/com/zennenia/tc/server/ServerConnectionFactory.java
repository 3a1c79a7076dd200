/*
 * Builds connection objects: a gate connection from the current configuration, or a plain or TLS
 * connection to any address.
 */
package com.zennenia.tc.server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ServerConnectionFactory {

    public static ServerConnection createGateServerConnection() {
        ServerConnectionConfiguration config = ServerConnectionConfigurationProvider.getServerConfiguration();
        // Host and gate port come from the selected configuration, which falls back to the
        // obsolete settings if none is selected.
        SocketAddress gateAddress = new InetSocketAddress(config.getServerHost(), config.getGatePort());
        return createServerConnection(gateAddress, config.useTLS());
    }

    public static ServerConnection createServerConnection(SocketAddress address, boolean useTls) {
        // Returns an instance; opening the link is done through the separate connect method of
        // ServerConnection.
        return useTls ?
                new TLSServerConnection(address) :
                new PlainTcpServerConnection(address);
    }
}
