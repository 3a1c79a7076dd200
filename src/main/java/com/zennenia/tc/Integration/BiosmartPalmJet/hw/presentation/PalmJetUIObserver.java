/*
 * Callback the view model invokes when its set of server serials changes.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.presentation;

public interface PalmJetUIObserver {
    void update();
}
