/*
 * Registration and notification contract implemented by BioSmartPalmJetViewModel.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.presentation;

public interface PalmJetUISubject {
    void registerObserver(PalmJetUIObserver observer);
    void notifyObservers();
}
