/*
 * Unchecked exception carrying only a message, thrown when PIN generation gives up.
 */
package com.zennenia.tc.personaltab.pincode;

public class PinGenerationException extends RuntimeException{
    public PinGenerationException(String message) {
        super(message);
    }
}
