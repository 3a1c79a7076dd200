/*
 * Wraps a short as a two-byte config value.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

public class SpnxReaderMfConfigShortValue extends SpnxReaderMfConfigValue<Short>
{
	public SpnxReaderMfConfigShortValue(short value) { super(value); }
	@Override
	byte getLength() { return 2; }
	@Override
	byte[] getBytes() { return new byte[]{(byte)((value >>> 8) & (0xff)),(byte)(value & (0xff))}; }
}
