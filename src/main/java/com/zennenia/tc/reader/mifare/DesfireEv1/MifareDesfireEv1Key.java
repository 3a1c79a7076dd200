package com.zennenia.tc.reader.mifare.DesfireEv1;

import com.zennenia.tc.reader.mifare.Tools;

import java.util.Arrays;

/**
 * A DESFire EV1 key: its type and bytes (16 or 24 bytes for DES, 16 for AES). Two keys are equal
 * when type and bytes are.
 */
public final class MifareDesfireEv1Key
{
	private final MifareDesfireEv1KeyType keyType;
	private final byte[] keyBytes;

	private MifareDesfireEv1Key(MifareDesfireEv1KeyType keyType, byte[] keyBytes)
	{
		this.keyType = keyType;
		// The array is copied here and again in getKeyBytes, so no caller can change the bytes of
		// a key once it is built.
		this.keyBytes = keyBytes.clone();
	}

	/**
	 * Throws IllegalArgumentException when the length of the bytes does not fit the type.
	 */
	public static MifareDesfireEv1Key create(MifareDesfireEv1KeyType keyType, byte[] keyBytes)
	{
		if (keyType == null || keyBytes == null || !keyType.validateKeyBytes(keyBytes))
		{
			throw new IllegalArgumentException("invalid " + keyType + " key of "
					+ (keyBytes == null ? "no" : Integer.toString(keyBytes.length)) + " bytes");
		}
		return new MifareDesfireEv1Key(keyType, keyBytes);
	}

	/**
	 * The all-zero key a new card or application has.
	 */
	public static MifareDesfireEv1Key createDefault(MifareDesfireEv1KeyType keyType)
	{
		return create(keyType, keyType.getDefaultKeyBytes());
	}

	public MifareDesfireEv1KeyType getKeyType()
	{
		return keyType;
	}

	public byte[] getKeyBytes()
	{
		return keyBytes.clone();
	}

	/**
	 * The key bytes as upper-case hex digits.
	 */
	public String getKeyHexString()
	{
		return Tools.bytesToHexString(keyBytes);
	}

	/**
	 * The session key of an authentication with this key, from the random numbers of the reader
	 * (rndA) and of the card (rndB):
	 * AES: A0..3 B0..3 A12..15 B12..15;
	 * DES with a 16-byte key: A0..3 B0..3 A4..7 B4..7, or A0..3 B0..3 twice when both key halves
	 * are equal (single DES);
	 * DES with a 24-byte key: A0..3 B0..3 A6..9 B6..9 A12..15 B12..15.
	 */
	public MifareDesfireEv1Key generateSessionKey(byte[] rndA, byte[] rndB)
	{
		byte[] r;
		if (keyType == MifareDesfireEv1KeyType.AES)
		{
			r = concat(rndA, 0, rndB, 0, rndA, 12, rndB, 12);
		}
		else if (keyBytes.length == 24)
		{
			r = concat(rndA, 0, rndB, 0, rndA, 6, rndB, 6, rndA, 12, rndB, 12);
		}
		else if (Arrays.equals(keyBytes, 0, 8, keyBytes, 8, 16))
		{
			r = concat(rndA, 0, rndB, 0, rndA, 0, rndB, 0);
		}
		else
		{
			r = concat(rndA, 0, rndB, 0, rndA, 4, rndB, 4);
		}
		// The private constructor skips the length check in create. The result is 16 bytes for AES
		// and for 16-byte DES keys, and 24 bytes for 24-byte DES keys, so it matches the length of
		// the key it came from.
		return new MifareDesfireEv1Key(keyType, r);
	}

	/**
	 * Four bytes from each (array, offset) pair, in order.
	 */
	private static byte[] concat(Object... arrayOffsetPairs)
	{
		// rndA and rndB need at least 16 bytes, since the highest offset read is 12. Example: six
		// pairs give 6 * 4 = 24 bytes.
		byte[] r = new byte[arrayOffsetPairs.length / 2 * 4];
		for (int i = 0; i < arrayOffsetPairs.length; i += 2)
		{
			System.arraycopy((byte[]) arrayOffsetPairs[i], (Integer) arrayOffsetPairs[i + 1], r, i / 2 * 4, 4);
		}
		return r;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof MifareDesfireEv1Key k && k.keyType == keyType && Arrays.equals(k.keyBytes, keyBytes);
	}

	@Override
	public int hashCode()
	{
		// This uses the same two fields as equals, so equal keys hash alike.
		return 31 * keyType.hashCode() + Arrays.hashCode(keyBytes);
	}

	/**
	 * The type and length only, so traces do not show key bytes.
	 */
	@Override
	public String toString()
	{
		return keyType.name() + " key, " + keyBytes.length + " bytes";
	}
}
