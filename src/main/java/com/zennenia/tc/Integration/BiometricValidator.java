package com.zennenia.tc.Integration;

import org.jetbrains.annotations.Nullable;

/**
 * Checks the readers linked to the A and B directions of a device; after a failed check
 * getTextInfo gives the message to show.
 */
public interface BiometricValidator {

    boolean validateOneDirection(String reader, String direction, int deviceId);

    /**
     * Either reader may be null, and implementations must handle that for each side.
     */
    boolean validateTwoDirection(@Nullable String readerA, @Nullable String readerB, int deviceId);

    @Nullable
    String getTextInfo();
}
