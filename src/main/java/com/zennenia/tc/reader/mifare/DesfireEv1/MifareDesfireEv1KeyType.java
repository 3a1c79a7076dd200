/*
 * Lists the two DESFire key types, each with its own length check and default key.
 * validateKeyHexString is shared by both and turns a hex string into bytes before handing it to
 * the type's own check.
 */
package com.zennenia.tc.reader.mifare.DesfireEv1;

import com.zennenia.tc.Common;

public enum MifareDesfireEv1KeyType
{
    DES
    {
        @Override
        public boolean validateKeyBytes(byte[] keyBytes)
        {
            // Both 16 and 24 bytes are accepted because MifareDesfireEv1CbcCrypto.create expands a
            // 16-byte key to 24 bytes.
            return keyBytes.length == DES_KEY_SIZE_16 ||
                   keyBytes.length == DES_KEY_SIZE_24;
        }
        
        @Override
        public byte[] getDefaultKeyBytes()
        {
            return DEFAULT_DES_KEY_BYTES;
        }
    },
    
    AES
    {
        @Override
        public boolean validateKeyBytes(byte[] keyBytes)
        {
            return keyBytes.length == AES_KEY_SIZE;
        }
        
        @Override
        public byte[] getDefaultKeyBytes()
        {
            return DEFAULT_AES_KEY_BYTES;
        }
    };
    static final int DES_KEY_SIZE_16 = 16;
    static final int DES_KEY_SIZE_24 = 24;
    static final int AES_KEY_SIZE = 16;
    
    /**
     * Matching is exact and case-sensitive. "aes", an unknown name and null all return null, so
     * callers must check for null.
     */
    public static MifareDesfireEv1KeyType fromName(String name)
    {
        for (MifareDesfireEv1KeyType kt : MifareDesfireEv1KeyType.values())
        {
            if (kt.name().equals(name))
                return kt;
        }
        
        return null;
    }
    
    /**
     * For example, 32 hex characters become 16 bytes, which is valid for both types, while 48
     * characters is valid only for DES. An empty string fails the pattern, because + needs at
     * least one character.
     */
    public boolean validateKeyHexString(String key)
    {
        // проверка на четность
        if (key.length() % 2 != 0) return false;
        
        // проверка на содержимое
        if (!key.matches("[0-9A-Fa-f]+")) return false;
        
        byte[] keyBytes = Common.hexStringToBytes(key);
        
        return validateKeyBytes(keyBytes);
    }
    
    public abstract boolean validateKeyBytes(byte[] keyBytes);
    public abstract byte[] getDefaultKeyBytes();
    
    /**
     * These shared static arrays are sized by the constants above, so each default passes its own
     * type's validateKeyBytes.
     */
    private static final byte[] DEFAULT_AES_KEY_BYTES =
            new byte[AES_KEY_SIZE];
    
    private static final byte[] DEFAULT_DES_KEY_BYTES =
            new byte[DES_KEY_SIZE_16];
}
