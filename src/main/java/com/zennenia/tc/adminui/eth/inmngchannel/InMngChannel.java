package com.zennenia.tc.adminui.eth.inmngchannel;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Source of incoming packets, each read into a caller-supplied buffer.
 */
public interface InMngChannel
{
	// io

	/** Receive next packet, non-blocking operation. */
	public InetAddress receive(ByteBuffer xBuf);

	/** Close. */
	public void close();

}
