package com.zennenia.tc.Integration.BiosmartPalmJet.personal.dialog;

/**
 * The states of enrolling procedure of Biosmart PalmJet USB scanner.
 *
 */
enum BiosmartPalmJetUSBPersonalState {
    /**
     * The initial state of the enroller.
     */
    CREATED,

    /**
     * The state of enroller after being successfully initialized (entered the ready for connection state).
     */
    INITIALIZED,

    /**
     * The state of presenter just after the initialization of the enroller failed.
     */
    INITIALIZATION_ERROR,

    /**
     * The state of enroller after being successfully connected to the device (ready to enroll).
     */
    ENROLLING,

    /**
     * The state of presenter just after the connection to the enroller failed.
     */
    CONNECTION_ERROR,

    /**
     * The state of enroller after the biometric templates failed to match (ready to enroll again or reconnect).
     */
    ENROLLING_ERROR,

    /**
     * The state of the enroller just before the template has been returned (within the same transaction, i.e.,
     * we still reserved the enroller, so that we can uninitialize it properly).
     */
    APPLYING,

    /**
     * The state of the enroller after its work is completely done (either it was cancelled at some point,
     * or the biometric templates have been captured and returned).
     */
    COMPLETED,
}
