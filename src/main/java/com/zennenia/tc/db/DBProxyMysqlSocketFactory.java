/*
 * Plugs DBProxySocketFactory into the MySQL Connector/J SocketFactory interface, so the driver
 * opens its sockets through createSocket. Host and port pass through unchanged, while the property
 * set and login timeout are not used.
 */
package com.zennenia.tc.db;

import com.mysql.cj.conf.PropertySet;
import com.mysql.cj.protocol.ServerSession;
import com.mysql.cj.protocol.SocketConnection;
import com.mysql.cj.protocol.SocketFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public class DBProxyMysqlSocketFactory extends DBProxySocketFactory implements SocketFactory {

    @Override
    public Socket connect(String host, int portNumber, PropertySet pset, int loginTimeout)
            throws IOException {
        return createSocket(host, portNumber);
    }

    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession)
            throws IOException {

        // TLS is not supported here, so a connection that asks the driver to upgrade to TLS gets
        // this exception.
        throw new UnsupportedOperationException();
    }
}
