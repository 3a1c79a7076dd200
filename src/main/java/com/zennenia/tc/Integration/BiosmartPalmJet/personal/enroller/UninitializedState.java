/*
 * Loads and configures the SDK library, then moves the owning enroller to InitializedState.
 * initialize loads the library into the enroller's library handle and applies the optional
 * algorithm and matching level. If configuration fails, it unloads the library again and rethrows,
 * so a failure leaves this state installed. Of the configuration fields, only algorithm and
 * matching level are read here.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerAlgorithm;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerMatchingLevel;

import java.util.Objects;

final class UninitializedState
implements EnrollerState {
    /**
     * Fixed at class load from the application root and passed to pvsdk6_init_library.
     */
    private static final String MODELS_PATH = Common.getRootPath() + "/gui/palmjet";
    private final BiosmartPalmJetUSBEnroller biosmartPalmJetUsbEnroller;

    UninitializedState(BiosmartPalmJetUSBEnroller biosmartPalmJetUsbEnroller) {
        this.biosmartPalmJetUsbEnroller = Objects.requireNonNull(biosmartPalmJetUsbEnroller);
    }

    @Override
    public void initialize() throws EnrollerException {
        // The library must be loaded before it can be configured, because configureSdk uses the
        // handle this call fills in.
        this.initializeSdk();
        try {
            this.configureSdk();
        }
        catch (EnrollerException enrollerException) {
            this.uninitializeSdk();
            throw enrollerException;
        }
        this.biosmartPalmJetUsbEnroller.setState(new InitializedState(this.biosmartPalmJetUsbEnroller));
    }

    private void initializeSdk() throws EnrollerException {
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_init_library(this.biosmartPalmJetUsbEnroller.getLibraryHandle(), MODELS_PATH, 0);
        if (errorCode != 0) {
            throw new EnrollerException(errorCode);
        }
    }

    private void uninitializeSdk() {
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_uninit_library(this.biosmartPalmJetUsbEnroller.getLibraryHandle().getValue());
        if (errorCode != 0) {
            throw new IllegalStateException("Failed to uninitialize SDK: " + errorCode);
        }
    }

    private void configureSdk() throws EnrollerException {
        // A null setting is skipped, so the SDK keeps its own value; the algorithm is applied
        // before the matching level, and an error in the first stops the second.
        EnrollerAlgorithm algorithm = this.biosmartPalmJetUsbEnroller.getConfiguration().algorithm();
        if (algorithm != null) {
            int resultCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_set_extractor_algo(this.biosmartPalmJetUsbEnroller.getLibraryHandle().getValue(), algorithm.getSdkValue());
            if (resultCode != 0) {
                throw new EnrollerException(resultCode);
            }
        }
        EnrollerMatchingLevel matchingLevel = this.biosmartPalmJetUsbEnroller.getConfiguration().matchingLevel();
        if (matchingLevel != null) {
            int resultCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_set_matching_level(this.biosmartPalmJetUsbEnroller.getLibraryHandle().getValue(), matchingLevel.getSdkValue());
            if (resultCode != 0) {
                throw new EnrollerException(resultCode);
            }
        }
    }
}
