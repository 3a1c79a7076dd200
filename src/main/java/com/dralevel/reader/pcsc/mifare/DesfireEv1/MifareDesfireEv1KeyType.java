/*
 * Lists the two supported key types; each one checks key lengths and supplies a default key. DES
 * accepts 16 or 24 bytes and AES accepts 16.
 */
package com.dralevel.reader.pcsc.mifare.DesfireEv1;

import com.dralevel.reader.pcsc.Tools;

public enum MifareDesfireEv1KeyType {
    DES {
        @Override
        public boolean validateKeyBytes(byte[] keyBytes) {return (keyBytes.length == DES_KEY_SIZE_16 || keyBytes.length == DES_KEY_SIZE_24);}
        @Override
        public byte[] getDefaultKeyBytes() {return DEFAULT_DES_KEY_BYTES;}
    },
    AES {
        @Override
        public boolean validateKeyBytes(byte[] keyBytes) {return keyBytes.length == AES_KEY_SIZE;}
        @Override
        public byte[] getDefaultKeyBytes() {return DEFAULT_AES_KEY_BYTES;}
    };

    /**
     * Compares names exactly, with case counting; returns null when nothing matches, including for
     * a null name.
     */
    public static MifareDesfireEv1KeyType fromName(String name){
        for ( MifareDesfireEv1KeyType keyType : values()) {
            if(keyType.name().equals(name)){
                return keyType;
            }
        }

        return null;
    }

    static final int DES_KEY_SIZE_16 = 16;
    static final int DES_KEY_SIZE_24 = 24;
    static final int AES_KEY_SIZE = 16;
    private static final byte[] DEFAULT_AES_KEY_BYTES = new byte[AES_KEY_SIZE];
    private static final byte[] DEFAULT_DES_KEY_BYTES = new byte[DES_KEY_SIZE_16];
    public abstract boolean validateKeyBytes(byte[] keyBytes);
    public abstract byte[] getDefaultKeyBytes();
    /**
     * Rejects odd-length, empty or non-hex strings before parsing. 32 hex digits give 16 bytes,
     * which is valid for both types, while 48 digits pass only for DES.
     */
    public boolean validateKeyHexString(String key) {
        if (key.length() % 2 != 0)
            return false;
        if (!key.matches("[0-9A-Fa-f]+"))
            return false;
        byte[] keyBytes = Tools.hexStringToBytes(key);
        return this.validateKeyBytes(keyBytes);
    }
}
