package com.dralevel.reader;

import java.util.Locale;

/**
 * Small helpers of the reader library: hex conversions of card data and keys, and the operating
 * system it runs on.
 */
public final class Common
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final OsType OS_TYPE = determineOsType();

	private Common()
	{
	}

	/**
	 * Lower-case hex digits, two per byte, no separator.
	 */
	public static String bytesToHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Two hex digits per byte (either case); an odd-length or non-hex string throws
	 * IllegalArgumentException.
	 */
	public static byte[] hexStringToBytes(String s)
	{
		if (s.length() % 2 != 0)
		{
			throw new IllegalArgumentException("odd hex string length: " + s.length());
		}
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
		{
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
			{
				throw new IllegalArgumentException("not a hex string: " + s);
			}
			r[i] = (byte) ((hi << 4) | lo);
		}
		return r;
	}

	/**
	 * "0x" and upper-case hex digits, or two quotes for an empty array.
	 */
	public static String binToHex(byte[] b)
	{
		if (b.length == 0)
		{
			return "''";
		}
		StringBuilder sb = new StringBuilder(2 + 2 * b.length);
		sb.append("0x");
		for (byte x : b)
		{
			sb.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * The 8-byte key as 16 upper-case hex digits; a null key gives 16 zeros.
	 */
	public static String keyToStr(byte[] key)
	{
		if (key == null)
		{
			return "0000000000000000";
		}
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 8; i++)
		{
			sb.append(HEX[(key[i] >> 4) & 0xF]).append(HEX[key[i] & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * The 8-byte key from its first 16 hex digits; short or non-hex text gives an all-zero key.
	 */
	public static byte[] strToKey(String s)
	{
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			try
			{
				b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
			}
			catch (Exception ex)
			{
				return new byte[8];
			}
		}
		return b;
	}

	public static OsType getOsType()
	{
		return OS_TYPE;
	}

	private static OsType determineOsType()
	{
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.contains("windows"))
		{
			return OsType.WINDOWS;
		}
		if (name.contains("linux"))
		{
			return OsType.LINUX;
		}
		if (name.contains("mac"))
		{
			return OsType.MACINTOSH;
		}
		return OsType.UNKNOWN;
	}
}
