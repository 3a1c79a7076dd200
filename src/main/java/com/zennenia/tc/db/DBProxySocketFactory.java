package com.zennenia.tc.db;

import com.zennenia.tc.security.tls.DefaultTLSContextProvider;
import com.zennenia.tc.security.tls.DefaultTLSParametersProvider;
import com.zennenia.tc.server.ServerConnectionConfigurationProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Sockets to the database proxy of the server: plain, or TLS with the client's key and trust
 * stores when the server connection is configured to use TLS. The JDBC drivers create it by class
 * name.
 */
public class DBProxySocketFactory extends SocketFactory {

    /**
     * Read on every new socket, so a changed configuration applies to the next connection.
     */
    private static boolean useTls() {
        return ServerConnectionConfigurationProvider.getServerConfiguration().useTLS();
    }

    /**
     * Returns an unconnected SSLSocket; the handshake waits until it is connected and first used.
     * Other exceptions are wrapped because SocketFactory methods may only throw IOException.
     */
    private static Socket tlsSocket() throws IOException {
        try {
            SSLSocket socket = (SSLSocket) DefaultTLSContextProvider.getContext().getSocketFactory().createSocket();
            socket.setSSLParameters(new DefaultTLSParametersProvider().getDefaultTLSParameters());
            return socket;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return useTls() ? tlsSocket() : new Socket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = createSocket();
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = createSocket();
        // Bound before connect so the connection leaves from the given local address and port.
        socket.bind(new InetSocketAddress(localHost, localPort));
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = createSocket();
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(address, port));
        return socket;
    }
}
