package com.zennenia.tc.Integration;

/**
 * Biometric reader integrations whose readers are linked to devices; the name is the value of the
 * device's BIO<side>_TYPE column (as the hardware editor's getBiometricType gives it).
 */
public enum BioType {
    /**
     * Renaming a constant breaks matching against values already stored in that column.
     */
    IRIS
}
