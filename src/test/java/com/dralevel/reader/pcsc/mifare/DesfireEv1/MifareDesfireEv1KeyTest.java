package com.dralevel.reader.pcsc.mifare.DesfireEv1;

import org.junit.jupiter.api.Test;

import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * DESFire EV1 keys: the session key an authentication yields, and the key rules the card
 * parameters rest on.
 */
class MifareDesfireEv1KeyTest
{
    private static final byte[] RND_A = HexFormat.of().parseHex("000102030405060708090A0B0C0D0E0F");
    private static final byte[] RND_B = HexFormat.of().parseHex("101112131415161718191A1B1C1D1E1F");

    private static byte[] hex(String s)
    {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void sessionKeyIsTakenFromBothRandomNumbers()
    {
        MifareDesfireEv1Key aes = MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.AES, hex("00112233445566778899AABBCCDDEEFF"));
        // AES: RndA[0..3], RndB[0..3], RndA[12..15], RndB[12..15].
        assertArrayEquals(hex("00010203101112130C0D0E0F1C1D1E1F"), aes.generateSessionKey(RND_A, RND_B).getKeyBytes());
        // The session key keeps the key's type.
        assertEquals(MifareDesfireEv1KeyType.AES, aes.generateSessionKey(RND_A, RND_B).getKeyType());

        MifareDesfireEv1Key des2k = MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.DES, hex("00112233445566778899AABBCCDDEEFF"));
        // Two-key DES: RndA[0..3], RndB[0..3], RndA[4..7], RndB[4..7].
        assertArrayEquals(hex("00010203101112130405060714151617"), des2k.generateSessionKey(RND_A, RND_B).getKeyBytes());

        // both halves equal: single DES, the session key repeats its first half
        MifareDesfireEv1Key des = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.DES);
        assertArrayEquals(hex("00010203101112130001020310111213"), des.generateSessionKey(RND_A, RND_B).getKeyBytes());

        MifareDesfireEv1Key des3k = MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.DES, new byte[24]);
        // A 24-byte DES key gives a 24-byte session key: RndA[0..3], RndB[0..3], RndA[6..9],
        // RndB[6..9], RndA[12..15], RndB[12..15].
        assertArrayEquals(hex("000102031011121306070809161718190C0D0E0F1C1D1E1F"), des3k.generateSessionKey(RND_A, RND_B).getKeyBytes());
    }

    @Test
    void keysCompareByTypeAndBytesAndRejectWrongLengths()
    {
        assertEquals(MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES),
                MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.AES, new byte[16]));
        assertNotEquals(MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES),
                MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.DES));
        assertEquals("00000000000000000000000000000000",
                MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString());
        // AES takes only 16 bytes; DES takes 16 or 24 but not 8.
        assertThrows(IllegalArgumentException.class,
                () -> MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.AES, new byte[24]));
        assertThrows(IllegalArgumentException.class,
                () -> MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.DES, new byte[8]));
    }
}
