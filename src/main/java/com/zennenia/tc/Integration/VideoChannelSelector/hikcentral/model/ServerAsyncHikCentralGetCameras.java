package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;

/**
 * Asynchronous command that requests the camera list from the HikCentral server.
 */
public class ServerAsyncHikCentralGetCameras implements ServerHikCentralGetCameras {

	public ServerAsyncHikCentralGetCameras() {

	}

	/**
	 * Send the asynchronous get cameras from HikCentral command to the server.
	 */
	@Override
	public void execute() throws Message.EndOfBufferException {
		// Request code 441 goes out and the reply arrives under code 442, so both numbers must
		// change together.
		Message xMessage = new Message();
		xMessage.putAsyncHeader(441);
		Server.get().sendAsync(xMessage);
	}

	/**
	 * Adds the listener that will receive the server replies.
	 * 
	 * @param xListener the {@link ServerAsyncListener}
	 *                  
	 */
	@Override
	public void addListener(ServerAsyncListener xListener) {
		// Registers for replies with code 442, the answer to request 441 sent by execute.
		Server.get().addAsyncListener(442, xListener);
	}

}
