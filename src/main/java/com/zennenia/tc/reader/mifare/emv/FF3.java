package com.zennenia.tc.reader.mifare.emv;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * FF3 format-preserving encryption (NIST SP 800-38G) with AES: the key data of an EMV card is
 * encrypted into key data of the same length. Bytes are taken as numerals of radix 256 and the
 * tweak is zero.
 */
public final class FF3
{
	/**
	 * FF3 uses eight Feistel rounds.
	 */
	private static final int ROUNDS = 8;
	/**
	 * With both tweak halves zero, W is four zero bytes in every round before the round number is
	 * XORed in.
	 */
	private static final byte[] ZERO_TWEAK = new byte[8];

	private FF3()
	{
	}

	/**
	 * Encrypts data (at least 2 bytes) with a 16, 24 or 32-byte AES key.
	 */
	public static byte[] encrypt(byte[] data, byte[] key)
	{
		int[] x = new int[data.length];
		for (int i = 0; i < data.length; i++)
		{
			// Masking maps each signed byte to a numeral from 0 to 255.
			x[i] = data[i] & 0xFF;
		}
		int[] y = encrypt(x, 256, key, ZERO_TWEAK);
		byte[] r = new byte[y.length];
		for (int i = 0; i < y.length; i++)
		{
			// Numerals are below 256, so the cast back loses nothing.
			r[i] = (byte) y[i];
		}
		return r;
	}

	/**
	 * FF3.Encrypt of the numeral string x of the given radix with an 8-byte tweak.
	 */
	static int[] encrypt(int[] x, int radix, byte[] key, byte[] tweak)
	{
		int n = x.length;
		if (n < 2)
		{
			throw new IllegalArgumentException("FF3 needs at least 2 numerals");
		}
		if (tweak.length != 8)
		{
			throw new IllegalArgumentException("FF3 tweak must be 8 bytes");
		}
		// For odd n the first half is the longer one: n=5 gives u=3 and v=2.
		int u = (n + 1) / 2;
		int v = n - u;
		int[] a = java.util.Arrays.copyOfRange(x, 0, u);
		int[] b = java.util.Arrays.copyOfRange(x, u, n);
		BigInteger bigRadix = BigInteger.valueOf(radix);
		Cipher aes = cipher(key);
		for (int i = 0; i < ROUNDS; i++)
		{
			int m = (i % 2 == 0) ? u : v;
			int wOffset = (i % 2 == 0) ? 4 : 0; // even rounds take TR, odd rounds TL
			byte[] p = new byte[16];
			for (int j = 0; j < 4; j++)
			{
				p[j] = tweak[wOffset + j];
			}
			// The round number goes into the last byte of W.
			p[3] ^= (byte) i;
			// B fits the 12 bytes while it has at most 12 radix-256 numerals, which holds for data
			// of up to 24 bytes.
			byte[] numB = toFixedBytes(num(reverse(b), bigRadix), 12);
			System.arraycopy(numB, 0, p, 4, 12);
			// The block is reversed before and after AES, matching the reversed key.
			byte[] s = reverse(aesBlock(aes, reverse(p)));
			BigInteger y = new BigInteger(1, s);
			// The modulus is radix^m; m=3 gives 256^3 = 16777216.
			BigInteger modulus = bigRadix.pow(m);
			BigInteger c = num(reverse(a), bigRadix).add(y).mod(modulus);
			// STR gives the most significant numeral first, and the reversal matches the reversed
			// A and B used above.
			int[] cNumerals = reverse(str(c, bigRadix, m));
			// Feistel swap: the old B becomes A and the new numerals become B.
			a = b;
			b = cNumerals;
		}
		int[] r = new int[n];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static Cipher cipher(byte[] key)
	{
		try
		{
			// No padding: every call encrypts exactly one 16-byte block.
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			// FF3 uses the AES key with its bytes in reverse order
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(reverse(key), "AES"));
			return aes;
		}
		catch (GeneralSecurityException ex)
		{
			// Key lengths other than 16, 24 or 32 bytes fail at init and end up here.
			throw new IllegalArgumentException("invalid FF3 key", ex);
		}
	}

	private static byte[] aesBlock(Cipher aes, byte[] block)
	{
		try
		{
			return aes.doFinal(block);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/** The number that the numerals (most significant first) stand for. */
	private static BigInteger num(int[] numerals, BigInteger radix)
	{
		BigInteger r = BigInteger.ZERO;
		for (int d : numerals)
		{
			r = r.multiply(radix).add(BigInteger.valueOf(d));
		}
		return r;
	}

	/** The m numerals (most significant first) of value. */
	private static int[] str(BigInteger value, BigInteger radix, int m)
	{
		int[] r = new int[m];
		for (int i = m - 1; i >= 0; i--)
		{
			BigInteger[] qr = value.divideAndRemainder(radix);
			// The remainder is below the radix, so intValue is exact.
			r[i] = qr[1].intValue();
			value = qr[0];
		}
		return r;
	}

	/** value as an unsigned big-endian number of exactly len bytes. */
	private static byte[] toFixedBytes(BigInteger value, int len)
	{
		// toByteArray may add a leading zero sign byte; copying from the end drops it and
		// left-pads with zeros.
		byte[] raw = value.toByteArray();
		byte[] r = new byte[len];
		int copy = Math.min(raw.length, len);
		System.arraycopy(raw, raw.length - copy, r, len - copy, copy);
		return r;
	}

	private static int[] reverse(int[] x)
	{
		int[] r = new int[x.length];
		for (int i = 0; i < x.length; i++)
		{
			r[i] = x[x.length - 1 - i];
		}
		return r;
	}

	private static byte[] reverse(byte[] x)
	{
		byte[] r = new byte[x.length];
		for (int i = 0; i < x.length; i++)
		{
			r[i] = x[x.length - 1 - i];
		}
		return r;
	}
}
