/*
 * Holds the HikCentral camera list in a lazily created singleton and fetches it from the server
 * once per reset. requestUpdate registers handleMessage as the listener, sends the command, and
 * moves requestStatus from NOT_SENT to SENT_REQUEST. When the reply arrives it is parsed, its
 * status is stored, a non-empty channel list goes to setData, and the pending future is completed.
 * A 60-second timeout on that future sets ERROR instead. Only NOT_SENT lets a request go out, so
 * resetRequestStatus must be called before fetching again.
 */
package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.server.Message;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public class VideoChannelsManagerHikCentral extends VideoChannelsManager {

	@Nullable private static VideoChannelsManagerHikCentral INSTANCE = null;
	private static final int TIMEOUT = 60;
	private CompletableFuture<Message> futureServerResponse;
	private final ServerHikCentralGetCameras serverCommand;
	private final HikCentralMessageParser parser;
	private HikCentralResponseStatus requestStatus = HikCentralResponseStatus.NOT_SENT;

	private VideoChannelsManagerHikCentral() {
		futureServerResponse = new CompletableFuture<>();
		serverCommand = new ServerAsyncHikCentralGetCameras();
		parser = new HikCentralMessageParser();
	}

	/**
     * Asynchronously requests updated camera data and manages state.
     * Does nothing unless the request status is NOT_SENT.
     */
	@Override
	public void requestUpdate() {
		if (requestStatus != HikCentralResponseStatus.NOT_SENT) {
			return;
		}
		// A fresh future for each request, so the timeout and the completion apply to this request
		// only.
		futureServerResponse = new CompletableFuture<>();
		try {
			serverCommand.addListener(this::handleMessage);
			serverCommand.execute();
			requestStatus = HikCentralResponseStatus.SENT_REQUEST;
		} catch (Message.EndOfBufferException e) {
			requestStatus = HikCentralResponseStatus.ERROR;
			// The status stays ERROR, so later calls send nothing until a reset.
			throw new RuntimeException(e);
		}
		futureServerResponse.orTimeout(TIMEOUT, TimeUnit.SECONDS)
		.exceptionally(ex -> {
			Common.logException(ex);
			requestStatus = HikCentralResponseStatus.ERROR;
			return null;
		});
	}

	/**
     * Handles HikCentral server response by updating camera list and completing the pending future.
     */
	private void handleMessage(Message replyMessage) {
		HikCentralsResponse response = parser.parse(replyMessage);
		requestStatus = response.responseStatus();
		if (!response.channels().isEmpty())
			setData(response.channels());
		futureServerResponse.complete(replyMessage);
	}
	
	public void resetRequestStatus() {
		requestStatus = HikCentralResponseStatus.NOT_SENT;
	}

	/**
     * Returns the singleton instance of the manager.
     */
	public static VideoChannelsManagerHikCentral getInstance() {
		if (INSTANCE == null)
			INSTANCE = new VideoChannelsManagerHikCentral();
		return INSTANCE;
	}
}
