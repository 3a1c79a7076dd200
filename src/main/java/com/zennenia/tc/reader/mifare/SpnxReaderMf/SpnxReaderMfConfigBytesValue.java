/*
 * Wraps a byte array as a config value; its bytes are the array itself, uncopied.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

public class SpnxReaderMfConfigBytesValue extends SpnxReaderMfConfigValue<byte[]>
{
	public SpnxReaderMfConfigBytesValue(byte[] value) { super(value); }
	@Override
	byte getLength() { return (byte)value.length; }
	@Override
	byte[] getBytes() { return value; }
}
