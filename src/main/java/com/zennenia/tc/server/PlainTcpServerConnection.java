/*
 * Wraps one direct TCP socket to a fixed address, bypassing any proxy. connect opens it at most
 * once, the stream and address getters return null until it is open, and close resets it so that
 * connect can run again.
 */
package com.zennenia.tc.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

/*
* A dummy connection class that connects directly to server
 */
class PlainTcpServerConnection implements ServerConnection
{
	private Socket m_xSocket = null;
	private final SocketAddress m_xAddress;

	public PlainTcpServerConnection(SocketAddress xAddress)
	{
		m_xAddress = xAddress;
	}

	public void connect() throws IOException
	{
		if (m_xSocket != null)
			return;
		// On failure the half-made socket is closed before the error is rethrown, so m_xSocket
		// stays null and no socket is left open.
		Socket xSocket = new Socket(Proxy.NO_PROXY);
		try
		{
			xSocket.connect(m_xAddress);
		}
		catch (IOException xE)
		{
			xSocket.close();
			throw xE;
		}
		m_xSocket = xSocket;
	}

	public String getLocalIpAddress()
	{
		Socket xSocket = m_xSocket;
		return xSocket == null ? null : xSocket.getLocalAddress().getHostAddress();
	}

	public boolean isConnected()
	{
		return m_xSocket != null;
	}

	public InputStream getInputStream() throws IOException
	{
		return m_xSocket == null ? null : m_xSocket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return m_xSocket == null ? null : m_xSocket.getOutputStream();
	}

	public void close() throws IOException
	{
		try
		{
			if (m_xSocket != null)
				m_xSocket.close();
		}
		finally
		{
			// Cleared even if close throws, so isConnected reports false afterwards.
			m_xSocket = null;
		}
	}
}
