package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

/**
 * Room number of a key rack or key: optional, at most as long as the KeyGuard names (23
 * characters).
 */
public class RoomValidator extends AbstractTextFieldValidator {

    public static final int MAX_LENGTH = 23;

    @Override
    public boolean validate(String value) {
        // Null passes, and the length is counted after trimming, so leading and trailing spaces
        // never count toward the limit.
        return value == null || value.trim().length() <= MAX_LENGTH;
    }
}
