package com.zennenia.tc.reader.mifare.emv;

import org.junit.jupiter.api.Test;

import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * FF3 format-preserving encryption of EMV key data (EncryptionType.FF3).
 */
class FF3Test
{
    private static int[] digits(String s)
    {
        // One value per character; only '0' to '9' give the digits 0 to 9.
        return s.chars().map(c -> c - '0').toArray();
    }

    @Test
    void matchesTheNistSampleVectors()
    {
        // NIST SP 800-38G FF3-AES128 samples 1 and 2 (radix 10)
        byte[] key = HexFormat.of().parseHex("EF4359D8D580AA4F7F036D6F04FC6A94");
        // The same key and plaintext under two tweaks give two different outputs.
        assertArrayEquals(digits("750918814058654607"),
                FF3.encrypt(digits("890121234567890000"), 10, key, HexFormat.of().parseHex("D8E7920AFA330A73")));
        assertArrayEquals(digits("018989839189395384"),
                FF3.encrypt(digits("890121234567890000"), 10, key, HexFormat.of().parseHex("9A768A92F60E12D8")));
    }

    @Test
    void keyDataKeepsItsLengthAndChangesWithTheKey()
    {
        byte[] wiegand = { 0x12, 0x34, 0x56, 0x78 };
        // The byte overload takes no tweak. Equal key and data give equal output, and the length
        // is kept.
        byte[] a = FF3.encrypt(wiegand, HexFormat.of().parseHex("000102030405060708090A0B0C0D0E0F"));
        byte[] b = FF3.encrypt(wiegand, HexFormat.of().parseHex("0F0E0D0C0B0A09080706050403020100"));
        assertEquals(wiegand.length, a.length);
        assertArrayEquals(a, FF3.encrypt(wiegand, HexFormat.of().parseHex("000102030405060708090A0B0C0D0E0F")));
        assertFalse(java.util.Arrays.equals(a, b));
        assertFalse(java.util.Arrays.equals(a, wiegand));
    }
}
