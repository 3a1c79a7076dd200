/*
 * Contract for a connection to the server: connect it, query its state, get its byte streams and
 * local address, and close it.
 */
package com.zennenia.tc.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServerConnection extends AutoCloseable {
    public void connect() throws Exception;

    public boolean isConnected();

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public String getLocalIpAddress();

    /**
     * Narrows AutoCloseable.close to IOException, so try-with-resources callers only handle
     * IOException.
     */
    @Override
    public void close() throws IOException;
}
