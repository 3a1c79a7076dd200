package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerAsyncListener;

/**
 * Lets the manager use either the live server command or the timed mock without any change on its
 * side.
 */
public interface ServerHikCentralGetCameras {

	/**
	 * Executes the server call.
	 * 
	 * @throws Message.EndOfBufferException
	 */
	void execute() throws Message.EndOfBufferException;

	
	/**
	 * Adds the listener to be called when receiving the reception of a message for
	 * this command.
	 * 
	 * @param listener the listener.
	 */
	void addListener(ServerAsyncListener listener);

}
