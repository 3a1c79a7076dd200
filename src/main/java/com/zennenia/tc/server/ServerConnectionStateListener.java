package com.zennenia.tc.server;

/*
* An interface for processing server disconnect events
 */
public interface ServerConnectionStateListener
{
	/*
	* This function is called on initial connection and on each disconnect event
	*/
	void onConnectionStateChanged();
}
