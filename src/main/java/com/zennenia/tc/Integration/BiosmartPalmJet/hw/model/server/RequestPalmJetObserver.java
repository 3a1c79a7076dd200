/*
 * Callback receiving each PalmJet device-list response, including errors and timeouts.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server;

import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.response.PalmJetResponse;

public interface RequestPalmJetObserver {
	void giveResponse(PalmJetResponse response);
}
