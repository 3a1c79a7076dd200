/*
 * Base for typed configuration values. Subclasses encode the held value to bytes and report a byte
 * length, and toString renders those bytes as hex.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

import com.dralevel.reader.pcsc.Tools;

public abstract class SpnxReaderMfConfigValue<T>
  {
    protected final T value;

    protected SpnxReaderMfConfigValue(final T value)
      { this.value=value; }

    abstract byte getLength();

    abstract byte[] getBytes();

    @Override
    public String toString()
     { return Tools.bytesToHexString(getBytes()); }
  }
