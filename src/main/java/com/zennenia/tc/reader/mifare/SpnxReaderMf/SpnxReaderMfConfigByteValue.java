/*
 * Wraps one byte as a config value: length 1, encoded as a one-element array.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

public class SpnxReaderMfConfigByteValue extends SpnxReaderMfConfigValue<Byte>
{
	public SpnxReaderMfConfigByteValue(Byte value) { super(value); }
	@Override
	byte getLength() { return 1; }
	@Override
	byte[] getBytes() { return new byte[]{value}; }
}
