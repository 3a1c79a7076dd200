/*
 * Maps the numeric ENCODING setting to a PAN encoding scheme: fromInt gives FF3, SHA_1 or SHA_256
 * for 1, 2 or 3, and MD5 for every other value, including negatives.
 */
package com.dralevel.reader.pcsc.emv;

public enum EncryptionType {
    MD5(0),
    FF3(1),
    SHA_1(2),
    SHA_256(3);

    private final int value;

    EncryptionType(int value) {
        this.value = value;
    }

    public static EncryptionType fromInt(int value) {
        if(value == 1) {
            return FF3;
        }
        else if(value == 2) {
            return SHA_1;
        }
        else if(value == 3) {
            return SHA_256;
        }
        else {
            return MD5;
        }
    }

    /**
     * Returns the number the constant was built with, the inverse of fromInt for 0 to 3.
     */
    public int toInt() {
        return value;
    }
}
