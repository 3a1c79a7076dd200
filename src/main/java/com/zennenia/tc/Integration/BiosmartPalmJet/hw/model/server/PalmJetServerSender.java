/*
 * Single shared gate in front of ServerSendRequestPalmJet: it registers itself as that sender's
 * observer, records whether the last reply had code 0, and relays every reply to its own
 * listeners. getDevicesFromServer sends only while the status is NOT_SENT, so callers must call
 * resetRequestStatus before a second request.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server;

import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.response.PalmJetResponse;

import java.util.ArrayList;
import java.util.List;

public class PalmJetServerSender implements RequestPalmJetSubject, RequestPalmJetObserver {
	private final static PalmJetServerSender INSTANCE = new PalmJetServerSender();
	private final List<RequestPalmJetObserver> listeners = new ArrayList<>();
	private final ServerSendRequestPalmJet serverSendRequestPalmJet;
	private RequestStatus requestStatus = RequestStatus.NOT_SENT;

	private PalmJetServerSender() {
		serverSendRequestPalmJet = new ServerSendRequestPalmJet();
		serverSendRequestPalmJet.registerListener(this);
	}

	@Override
	public void giveResponse(PalmJetResponse response) {
		if (response.responseCode() == 0) requestStatus = RequestStatus.NORMAL_RESPONSE;
		else requestStatus = RequestStatus.ERROR;

		listeners.forEach(l -> l.giveResponse(response));
	}

	@Override
	public void registerListener(RequestPalmJetObserver listener) {
		listeners.add(listener);
	}

	public void getDevicesFromServer() {
		// After a reply the status becomes NORMAL_RESPONSE or ERROR, not NOT_SENT, so repeat calls
		// stay silent until reset.
		if (requestStatus != RequestStatus.NOT_SENT) return;

		requestStatus = RequestStatus.ALREADY_SENT;
		serverSendRequestPalmJet.execute();
	}

	public void resetRequestStatus() {
		requestStatus = RequestStatus.NOT_SENT;
	}

	private enum RequestStatus {
		ALREADY_SENT,
		NORMAL_RESPONSE,
		ERROR,
		NOT_SENT
	}

	public static PalmJetServerSender getInstance() {
		return INSTANCE;
	}
}
