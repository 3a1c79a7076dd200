/*
 * Stands in for the server command by answering each execute() call three seconds later, on a
 * private single-thread scheduler, with a built reply that carries two channels. The listener
 * stored by addListener is read only when the delay ends. A listener set after execute but before
 * then still receives the reply, and with no listener the reply is dropped. The listener runs on
 * the scheduler thread.
 */
package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerAsyncListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public class ServerHikCentralGetCamerasMock implements ServerHikCentralGetCameras {

	@Nullable
	private ServerAsyncListener listener;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	
	public ServerHikCentralGetCamerasMock() {

	}

	@Override
	public void execute() {
		scheduler.schedule(() -> {
			if (listener != null) {
				Message response;
				try {
					response = createMockSuccessMessage();
				} catch (Message.EndOfBufferException e) {
					throw new RuntimeException(e);
				}
				listener.onAsyncReceived(response);
			}
		}, 3, TimeUnit.SECONDS);
	}

	@Override
	public void addListener(ServerAsyncListener xListener) {
		listener = xListener;
	}
	
	private Message createMockSuccessMessage() throws Message.EndOfBufferException {
		Message msg = new Message();
	    msg.putAsyncHeader(442);
	    // Fields are written in the order the parser reads them: result code 0, byte length, JSON
	    // bytes, terminator.
	    msg.putInt(0); // RC está em formato posição 16-20

	    String json = """
	        {
	          "channels": [
	            { "id": "1", "name": "Camera 1" },
	            { "id": "2", "name": "Camera 2" }
	          ]
	        }
	        """;

	    byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);

	    msg.putInt(jsonBytes.length); // DataSize
	    msg.putBin(jsonBytes, jsonBytes.length);
	    msg.putByte((byte) 0); // TERMINATOR
	    // Moves the read position back so the parser starts at the result code instead of after
	    // the terminator.
	    msg.setPosition(16); // Resetando o ponteiro
	    return msg;
	}
}
