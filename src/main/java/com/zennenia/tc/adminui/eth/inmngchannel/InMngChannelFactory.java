/*
 * Hands out InMngChannel instances through one lazily created shared factory; create builds the
 * Java datagram-based channel, although its signature also declares the native channel's
 * exception.
 */
package com.zennenia.tc.adminui.eth.inmngchannel;

import com.zennenia.tc.platform.win32.WinNativeInMngChannel;

import java.io.IOException;
import java.net.SocketException;

public class InMngChannelFactory
{
	// Singleton
	private InMngChannelFactory()
	{
	}

	private static InMngChannelFactory instance = null;

	public static InMngChannelFactory get()
	{
		if (instance == null)
		{
			instance = new InMngChannelFactory();
		}
		return instance;
	}

	public InMngChannel create() throws IOException, SocketException, WinNativeInMngChannel.SctException
	{
		// Each call opens and binds a new socket.
		return new JavaInMngChannel();
	}

}
