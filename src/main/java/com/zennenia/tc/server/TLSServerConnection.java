package com.zennenia.tc.server;

import com.zennenia.tc.security.tls.DefaultTLSContextProvider;
import com.zennenia.tc.security.tls.DefaultTLSParametersProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

import javax.net.ssl.SSLSocket;

/*
* Connection to the server over TLS, with the key and trust stores of the client's security settings
 */
class TLSServerConnection implements ServerConnection
{
	private SSLSocket m_xSocket = null;
	private final SocketAddress m_xAddress;

	public TLSServerConnection(SocketAddress xAddress)
	{
		m_xAddress = xAddress;
	}

	public void connect() throws Exception
	{
		// A second connect while connected does nothing, so the existing socket is kept.
		if (m_xSocket != null)
			return;
		SSLSocket xSocket = (SSLSocket) DefaultTLSContextProvider.getContext().getSocketFactory().createSocket();
		try
		{
			xSocket.setSSLParameters(new DefaultTLSParametersProvider().getDefaultTLSParameters());
			xSocket.connect(m_xAddress);
			xSocket.startHandshake();
		}
		catch (IOException xE)
		{
			// The socket is closed on failure and m_xSocket stays null, so isConnected() remains
			// false.
			xSocket.close();
			throw xE;
		}
		// Set only after the handshake completes.
		m_xSocket = xSocket;
	}

	public boolean isConnected()
	{
		// This reflects only connect and close calls. If the peer closes the socket, it stays
		// true.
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

	public String getLocalIpAddress()
	{
		// Read once into a local, so a close between the check and the use cannot cause a null
		// dereference.
		SSLSocket xSocket = m_xSocket;
		return xSocket == null ? null : xSocket.getLocalAddress().getHostAddress();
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
			// Cleared even if close throws, so the connection counts as closed either way.
			m_xSocket = null;
		}
	}
}
