/*
 * Two-constant enum with an exact, case-sensitive name lookup.
 */
package com.dralevel.reader.pcsc.mifare;

public enum MifareIdGenMode {
    AUTO,
    UID;

    public static MifareIdGenMode fromName(String name){
        for (MifareIdGenMode mode : MifareIdGenMode.values()) {
            if(mode.name().equals(name)) {
                return mode;
            }
        }
        // Null or unmatched names return null, not an exception like valueOf.
        return null;
    }
}
