/*
 * Turns the server's reply to an iris read request into template and enrolling-state notifications
 * for listeners. A leading result byte picks the branch. A value of 0 forwards the length-prefixed
 * template and reports it as received. A value of 1 forwards the length-prefixed duplicate payload
 * and reports it as already existing. Any other value, a zero or negative duplicate length, or a
 * timeout reports a device error.
 */
package com.zennenia.tc.Integration.Iris.personal.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.BiometricEnrollerServerReplyListener;

import java.nio.ByteBuffer;

public class IrisServerReplyListener extends BiometricEnrollerServerReplyListener<ByteBuffer>
{
	private static final int SUCCESS_CODE = 0;
	private static final int DUPLICATE_CODE = 1;

	@Override
	public void onReplyReceived(Message xMessage)
	{
		try
		{
			byte result = xMessage.extractByte();
			if (result == SUCCESS_CODE)
			{
				int templateSize = xMessage.extractInt();
				notifyTemplateListeners(ByteBuffer.wrap(xMessage.extractBin(templateSize)));
				notifyEnrollingStateListeners(BiometricEnroller.EnrollingState.IRIS_TEMPLATE_RECEIVED);
			} else if (result == DUPLICATE_CODE)
			{
				// A truncated duplicate reply is reported as a device error instead of being
				// thrown.
				try
				{
					int messageSize = xMessage.extractInt();
					if (messageSize > 0)
					{
						notifyTemplateListeners(ByteBuffer.wrap(xMessage.extractBin(messageSize)));
						notifyEnrollingStateListeners(BiometricEnroller.EnrollingState.IRIS_TEMPLATE_ALREADY_EXISTS);
					}
					else
					{
						notifyEnrollingStateListeners(BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR);
					}
				}
				catch (Message.EndOfBufferException e)
				{
					notifyEnrollingStateListeners(BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR);
				}
			} else
			{
				notifyEnrollingStateListeners(BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR);
			}
		}
		catch (Message.EndOfBufferException e)
		{
			// If the result byte or the success payload is cut short, the exception is logged and
			// rethrown unchecked.
			Common.logException(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onReplyTimedout()
	{
		notifyEnrollingStateListeners(BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR);
	}
}
