package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

/**
 * Stan BiosmartPalmJetUSBEnroller
 */
sealed interface EnrollerState
    permits ConnectedState, InitializedState, UninitializedState {

    /**
     * Inicjalizuje enroller i config
     * @throws EnrollerException Gdy porażka
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default void initialize() throws EnrollerException {
        // By default every operation is refused; each state overrides only the transitions it
        // allows.
        throw new IllegalStateException("Initialization unsupported in this state");
    }

    /**
     * Łączy z urządzeniem
     * @throws EnrollerException Gdy porażka
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default void connect() throws EnrollerException {
        // Reached when connect is called in a state that does not override it, for example before
        // initialize.
        throw new IllegalStateException("Connection unsupported in this state");
    }

    /**
     * Pobiera próbki
     * @return EnrollerResult Wynik pobierania próbek
     * @throws EnrollerException Gdy porażka
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default EnrollerResult enroll() throws EnrollerException {
        // Only a connected state overrides enroll.
        throw new IllegalStateException("Enrollment unsupported in this state");
    }

    /**
     * Przerywa enrollowanie
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default void cancel() {
        // An IllegalStateException is thrown when cancel is called outside a connected state.
        throw new IllegalStateException("Enrollment cancellation unsupported in this state");
    }

    /**
     * Pokazuje czy urządzenie jest połączone
     * @return boolean Czy połączone
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default boolean isConnected() {
        // Checking the connection is likewise refused in any state that does not override it.
        throw new IllegalStateException("Connection checking unsupported in this state");
    }

    /**
     * Rozłącza się z urządzeniem
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default void disconnect() {
        throw new IllegalStateException("Disconnection unsupported in this state");
    }

    /**
     * Rozładowuje enroller i config
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default void uninitialize() {
        // Uninitialize fails unless the current state overrides it.
        throw new IllegalStateException("Uninitialization unsupported in this state");
    }

    /**
     * Pokazuje minimalną jakość próbek
     * @return Minimalna jakość próbek
     * @throws IllegalStateException Gdy nie używać teraz
     */
    default int getMinimumQuality() {
        // The minimum quality can only be read from the device when a state overrides this.
        throw new IllegalStateException("Getting minimum quality unsupported in this state");
    }
}
