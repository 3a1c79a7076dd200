package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import lombok.Getter;

/**
 * Wyjątek wyrzucany, gdy funkcja enrollera zawiedzie
 */
@Getter
public final class EnrollerException extends Exception {

    /**
     * Kod błędu sdk
     */
    private final int errorCode;

    /**
     * Konstruktor
     */
    EnrollerException(int errorCode) {
        super("Biosmart PalmveinSDK6 error: " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * @return Czy zawiódł, ponieważ anulowano enrollowanie
     */
    public boolean isCancelled() {
        // SDK error code 14 is treated as a user cancel.
        return this.errorCode == 14;
    }

}
