/*
 * Receives UDP datagrams on port 3303 of every local interface through a non-blocking
 * DatagramChannel, returning each sender's address and leaving the payload in the caller's buffer.
 */
package com.zennenia.tc.adminui.eth.inmngchannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class JavaInMngChannel implements InMngChannel
{
	private DatagramChannel channelImpl = DatagramChannel.open();

	public JavaInMngChannel() throws IOException, SocketException
	{
		channelImpl.configureBlocking(false);
		channelImpl.socket().bind(new InetSocketAddress("0.0.0.0", 3303));
	}

	/** Receive next packet, non-blocking operation. Return null if there are no packets. */
	public InetAddress receive(ByteBuffer xBuf)
	{
		try
		{
			xBuf.clear();
			SocketAddress xSender = channelImpl.receive(xBuf);
			// With no datagram pending, receive gives null, the cast keeps null and getAddress
			// throws, so the catch returns null.
			return ((InetSocketAddress) xSender).getAddress();
		}
		catch (Exception xE)
		{
			return null;
		}
	}

	/** Close. */
	public void close()
	{
		try
		{
			channelImpl.close();
		}
		catch (Exception xE)
		{
		}
	}

}
