package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/*
* A dummy connection class that connects directly to server
 */
class PlainTcpServerConnection implements ServerConnection
{
	private Socket m_xSocket = null;

	public PlainTcpServerConnection()
	{
	}

	public boolean connect()
	{
		if (m_xSocket != null)
			return true;
		try
		{
			Socket xSocket = new Socket(Proxy.NO_PROXY);
			xSocket.connect(new InetSocketAddress(Common.getServerHost(), Configuration.get().getValueInt("controller_port")));
			m_xSocket = xSocket;
			return true;
		}
		catch (Exception xE)
		{
			return false;
		}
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
			m_xSocket = null;
		}
	}
}
