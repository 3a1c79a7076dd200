/*
 * Turns an 8-byte code key into display text in one of nine formats, each tied to a tag value in
 * byte 0. Every constant supplies keyToString, isEmpty and getBitCount: the renderers read the
 * bytes after the tag as decimal fields, hex digits or one decimal number, and return a fixed zero
 * string or empty text when the key does not fit the format. detect picks a format from the tag
 * alone, so a caller can pair it with keyToString to render a stored key.
 */
package com.zennenia.tc.personaltab;

/**
 * Code key display formats.
 */
public enum CodeKeyDispFormat
{
  /**
   * Wiegand-26: d=0x18, field 1 in byte 1, field 2 in bytes 2-3.
   */
  W26
  {
    @Override
    public String keyToString(byte[] key)
    {
      // Keys that do not fit render exactly like an all-zero payload.
      if (key == null || key.length != 8 || key[0] != (byte) 0x18)
        return "000,00000";

      int iField1 = key[1] & 0xff;
      // Bytes 2 and 3 form a big-endian 16-bit number: 0x01,0x2C gives 300, and with byte 1 = 12
      // the text is '012,00300'.
      int iField2 = (key[2] & 0xff)
        * 0x100 + (key[3] & 0xff);

      return String.format("%03d,%05d", iField1, iField2);
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      // Only the tag and bytes 1-3 are checked; bytes 4-7 do not affect emptiness.
      if (key == null || key.length != 8 || key[0] != (byte) 0x18)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 24;
    }
  },

  /**
   * Wiegand 34: d=0x20, i=xxxxxxxx.
   */
  W34
  {
    @Override
    public String keyToString(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x20)
        return "00000000";

      // Bytes 1-4 as eight upper-case hex digits: 0x00,0x1A,0x2B,0x3C gives '001A2B3C'.
      return String.format(
        "%02X%02X%02X%02X",
        (key[1] & 0xff),
        (key[2] & 0xff),
        (key[3] & 0xff),
        (key[4] & 0xff));
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x20)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;
      if (key[4] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 32;
    }
  },


  /**
   * Wiegand 37: d=0x23, i=xxxxxxxxxx.
   */
  W37
  {
    @Override
    public String keyToString(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x23)
        return "0000000000";

      return String.format(
        "%02X%02X%02X%02X%02X",
        (key[1] & 0xff),
        (key[2] & 0xff),
        (key[3] & 0xff),
        (key[4] & 0xff),
        (key[5] & 0xff));
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      // Bytes 1-5 are the payload, matching the ten hex digits keyToString prints.
      if (key == null || key.length != 8 || key[0] != (byte) 0x23)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;
      if (key[4] != 0)
        return false;
      if (key[5] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 35;
    }
  },

  /**
   * Wiegand 36: d=0x24, i=xxxxxxxxxx.
   */
  W36
  {
    @Override
    public String keyToString(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x24)
        return "0000000000";

      // Same ten-digit rendering as W37; only the expected tag differs.
      return String.format(
        "%02X%02X%02X%02X%02X",
        (key[1] & 0xff),
        (key[2] & 0xff),
        (key[3] & 0xff),
        (key[4] & 0xff),
        (key[5] & 0xff));
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x24)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;
      if (key[4] != 0)
        return false;
      if (key[5] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 36;
    }
  },

  /**
   * Wiegand 42: d=0x28, i=xxxxxxxxxx.
   */
  W42
  {
    @Override
    public String keyToString(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x28)
        return "0000000000";

      // Same ten-digit rendering as W37 and W36, for tag 0x28.
      return String.format(
        "%02X%02X%02X%02X%02X",
        (key[1] & 0xff),
        (key[2] & 0xff),
        (key[3] & 0xff),
        (key[4] & 0xff),
        (key[5] & 0xff));
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x28)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;
      if (key[4] != 0)
        return false;
      if (key[5] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 40;
    }
  },



  /**
   * Wiegand 58: d=0x38, i=xxxxxxxxxxxxxx.
   */
  W58
  {
    @Override
    public String keyToString(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x38)
        return "00000000000000";

      // All seven bytes after the tag, as fourteen hex digits.
      return String.format(
        "%02X%02X%02X%02X%02X%02X%02X",
        (key[1] & 0xff),
        (key[2] & 0xff),
        (key[3] & 0xff),
        (key[4] & 0xff),
        (key[5] & 0xff),
        (key[6] & 0xff),
        (key[7] & 0xff));
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x38)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;
      if (key[4] != 0)
        return false;
      if (key[5] != 0)
        return false;
      if (key[6] != 0)
        return false;
      if (key[7] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 56;
    }
  },



  /**
   * Wiegand 58 as decimal.
   */
  W58DEC
  {
    @Override
    public String keyToString(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x38)
        return "0";

      // Folds bytes 1-7 big-endian into a long; 56 bits never reach the sign bit, so all bytes
      // 0xFF print as 72057594037927935.
      long r = 0;
      for (int i = 1; i <= 7; i++)
      {
        r <<= 8;
        r += (key[i] & 0xff);
      }

      return Long.toString(r);
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x38)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;
      if (key[4] != 0)
        return false;
      if (key[5] != 0)
        return false;
      if (key[6] != 0)
        return false;
      if (key[7] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 56;
    }
  },



  /**
   * DEC code (legacy format).
   */
  PIN_LEGACY
  {
    @Override
    public String keyToString(byte[] key)
    {
      String res = "";

      // Only the tag is checked before bytes 1-3 are read below.
      if (key == null || key[0] != 0x18)
      {
        return res;
      }

      int k = 0;

      // Bytes 1-3 packed into a 24-bit int, byte 1 highest.
      k = (key[1] & 0xFF) << 16;
      k += (key[2] & 0xFF) << 8;
      k += key[3] & 0xFF;

      // %h prints the int's hash code, which is its own value, as lower-case hex without padding,
      // so 0x0012A4 becomes '12a4' and 0 becomes '0'.
      String sKey = String.format("%h", k);
      // Accepts optional leading zeros followed only by digits 1-9 and a/A; any other hex letter,
      // or a 0 after the first non-zero digit, yields empty text.
      if (!sKey.matches("0{0,6}+[1-9aA]*"))
      {
        // WARN: Неверный PIN формат !
        res = "";
      }
      else
      {
        // Zeros are padding, 'A' stands for the digit 0
        sKey = sKey.replaceAll("0", "").replaceAll("[Aa]", "0");

        // Traced: '12a4' has no zeros to drop and a maps to 0, giving '1204'; '0' becomes the
        // empty string.
        if (!sKey.matches("[0-9]*"))
        {
          // WARN: Неверный PIN формат !
          res = "";
        }
        else
        {
          res = sKey;
        }
      }

      return res;
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x18)
        return true;

      // Empty means blank text, which covers a zero value and any value the pattern in keyToString
      // rejects.
      return keyToString(key).length() < 1;
    }

    @Override
    public int getBitCount()
    {
      return 24;
    }

    // Shares the label 'DEC' with PIN, so the two look the same wherever the constant's string
    // form is shown.
    @Override
    public String toString()
    {
      return "DEC";
    }
  },



  /**
   * DEC code, 56 bits.
   */
  PIN
  {
    @Override
    public String keyToString(byte[] key)
    {
      if (key == null
        || key.length != 8
        || key[0] != (byte) 0x38)
      {
        return "";
      }

      // Same big-endian fold as W58DEC, but a key that does not fit gives empty text rather than
      // '0'.
      long result = 0;
      for (int i = 1; i < 8; i++)
      {
        result = result << 8 | (key[i] & 0xFF);
      }

      return String.valueOf(result);
    }

    @Override
    public boolean isEmpty(byte[] key)
    {
      if (key == null || key.length != 8 || key[0] != (byte) 0x38)
        return true;

      if (key[1] != 0)
        return false;
      if (key[2] != 0)
        return false;
      if (key[3] != 0)
        return false;
      if (key[4] != 0)
        return false;
      if (key[5] != 0)
        return false;
      if (key[6] != 0)
        return false;
      if (key[7] != 0)
        return false;

      return true;
    }

    @Override
    public int getBitCount()
    {
      return 56;
    }

    @Override
    public String toString()
    {
      return "DEC";
    }
  };



  /**
   * Renders the payload; each constant defines its own fallback text for keys it does not fit.
   */
  public abstract String keyToString(byte[] key);

  /**
   * True when the key does not fit the format or, in every constant but PIN_LEGACY, when all its
   * payload bytes are zero.
   */
  public abstract boolean isEmpty(byte[] key);

  /**
   * Returns the bit count.
   */
  public abstract int getBitCount();

  /**
   * Matches the tag only for 8-byte keys; null, other lengths and any other tag, 0x18 included,
   * fall through to W26. It never returns W58DEC, PIN or PIN_LEGACY, so a caller must choose those
   * itself.
   */
  public static CodeKeyDispFormat detect(byte[] key)
  {
    if (key != null && key.length == 8 && key[0] == (byte) 0x20)
      return W34;
    if (key != null && key.length == 8 && key[0] == (byte) 0x23)
      return W37;
    if (key != null && key.length == 8 && key[0] == (byte) 0x24)
      return W36;
    if (key != null && key.length == 8 && key[0] == (byte) 0x28)
      return W42;
    if (key != null && key.length == 8 && key[0] == (byte) 0x38)
      return W58;

    return W26;
  }
}
