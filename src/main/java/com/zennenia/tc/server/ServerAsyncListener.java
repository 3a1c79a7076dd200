package com.zennenia.tc.server;

/*
* An interface for processing asynchronous server messages (which came outside the regular request-reply flow)
 */
public interface ServerAsyncListener
{
	/*
	* Called from a single thread (do not block or hang in a callback)
	* @param xMessage - contains BorTC protocol
	*/
	void onAsyncReceived(Message xMessage);
}
