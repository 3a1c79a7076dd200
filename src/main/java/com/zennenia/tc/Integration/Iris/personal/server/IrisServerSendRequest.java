package com.zennenia.tc.Integration.Iris.personal.server;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IrisServerSendRequest
{
	private static final int REQUEST_TO_DEVICE = 3;
	private static final String REQUEST_TYPE = "IRIS_READ";
	/**
	 * Reply wait of 60 000 ms, one minute.
	 */
	private static final int TIME_OUT_MILLIS = 60_000;
	private final IrisServerReplyListener serverReplyListener;

	/**
	 * Sends request to server to read an iris template on device {@code deviceId}
	 * @param deviceId Device to read the template on
	 * @param direction Direction passed to the device along with the request
	 * @throws Message.EndOfBufferException If any error occurs while writing message
	 */
	public void sendRequest(int deviceId, String direction) throws Message.EndOfBufferException
	{
		Message message = new Message();
		message.putRequestHeader(423);
		message.putInt(REQUEST_TO_DEVICE);
		message.putStr(REQUEST_TYPE);
		message.putInt(deviceId);
		message.putStr(direction);
		Server.get().sendRequest(message, TIME_OUT_MILLIS, serverReplyListener);
	}
}
