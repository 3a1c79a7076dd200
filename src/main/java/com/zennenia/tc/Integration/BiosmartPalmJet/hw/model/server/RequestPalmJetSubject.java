/*
 * Lets an observer register for PalmJet device-list responses.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server;

public interface RequestPalmJetSubject {
	void registerListener(RequestPalmJetObserver listener);
}
