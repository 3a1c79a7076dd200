package com.dralevel.reader.pcsc;

import com.dralevel.reader.Common;

import java.util.Arrays;

public class Tools {

    public static String bytesToHexString(byte[] bytes) {
        return Common.bytesToHexString(bytes).toUpperCase();
    }

    public static byte[] hexStringToBytes(String s) {
        return Common.hexStringToBytes(s);
    }

    /**
     * Convert bytes to a standard wiegand key string
     */
    public static String bytesToKey(byte[] bytes, WiegandMode mode) {
        // Only the three listed modes are accepted, so any other mode or null throws.
        if  (mode != WiegandMode.W26
                && mode != WiegandMode.W34
                && mode != WiegandMode.W58)
            throw new IllegalArgumentException();

        StringBuilder sbKey = new StringBuilder(bytesToHexString(bytes));
        int keyLength = mode.getByteCount() * 2; // in hex string format

        // Short input is left-padded with zeros and long input keeps its leading bytes. For W26
        // the key is 6 hex chars, then "18" (24 bits) is prefixed and zeros are appended up to 16
        // chars.
        while (sbKey.length() < keyLength) // every byte is 2 symbols by ASCII (0-9a-f)
            sbKey.insert(0, "00");
        if (sbKey.length() > keyLength)
            sbKey = new StringBuilder(sbKey.substring(0, keyLength));

        // add bit length tag
        sbKey.insert(0, Integer.toHexString(keyLength * 4)); // *4 because every hex symbol is 4 bits

        // pad to 8-byte length (or 16 symbols) with 0x00
        while (sbKey.length() < 16)
            sbKey.append("00");

        return sbKey.toString();
    }

    public static byte[] reverseBytes(byte[] bytes) {
        final int length = bytes.length;
        byte[] r = new byte[length];
        for (int i = 0; i < length; i++)
            r[i] = bytes[length - i - 1];
        return r;
    }

    /**
     * Counts the '1' characters and returns 1 for an odd count, 0 for an even one.
     */
    public static int xorBinaryString(String s) {
        int r = 0;
        for (int idx = -1;;) {
            if ((idx = s.indexOf("1", idx + 1)) == -1)
                break;
            r++;
        }
        return r % 2 == 0 ? 0 : 1;
    }

    /**
     * Shifts the bits right by one and adds a parity bit before and after them.
     * The leading bit covers the first half of the bits, the trailing bit the second half.
     */
    public static byte[] addParityBitsToBytes(byte[] bytes) {
        byte[] r = new byte[bytes.length + 1];
        // first part
        byte[] firstHalf = getMSBits(bytes, 8 * bytes.length / 2);
        // last part
        byte[] secondHalf = getLSBits(bytes, 8 * bytes.length / 2);
        // The leading bit makes the first half odd parity and the trailing bit makes the second
        // half even parity. The trailing bit lands in bit 6 of the last byte, right after the
        // shifted-out LSB in bit 7.
        int firstBit = xorBits(firstHalf) == 1 ? 0 : 1;
        int secondBit = xorBits(secondHalf);
        byte b = (byte)(firstBit << 7);
        for (int i = 0; i < bytes.length; i++) {
            b |= (byte)((bytes[i] & 0xFF) >>> 1);
            r[i] = b;
            b = (byte)((bytes[i] & 0x01) << 7);
        }
        b |= (byte)(secondBit << 6);
        r[r.length - 1] = b;

        return r;
    }

    /**
     * Extracts bits from byte array and create array with bytes length needed for bits
     * @param bytes byte array
     * @param offset bit offset from left of bytes for extracting
     * @param length count of bits which must be extracted
     * @return extracted bits
     */
    public static byte[] extractBitsFromBytes(byte[] bytes, int offset, int length) {
        if (offset < 0 || offset >= bytes.length * 8)
            throw new IllegalArgumentException("offset=" + offset);

        // The end must not go past the array, so a range ending exactly on the last bit is
        // accepted.
        if (length <= 0 || offset + length > bytes.length * 8)
            throw new IllegalArgumentException("offset=" + offset + ". length=" + length);

        // Shifting left drops the bits before offset, and shifting right then leaves exactly
        // length bits aligned at the end.
        byte[] r = leftShiftUnsigned(bytes, offset);
        r = rightShiftUnsigned(r, bytes.length * 8 - length);
        // result takes length / 8 full bytes plus one more byte if length % 8 is not zero
        return Arrays.copyOfRange(r, r.length - length / 8 - (length % 8 == 0 ? 0 : 1), r.length);
    }

    /**
     * Get most significant bits from byte
     */
    public static byte getMSBits(byte b, int count) {
        if (count <= 0 || count > 8)
            throw new IllegalArgumentException("count=" + count);
        return (byte)((b & 0xff) >>> (8 - count));
    }

    /**
     * Get least significant bits from byte
     */
    public static byte getLSBits(byte b, int count) {
        if (count <= 0 || count > 8)
            throw new IllegalArgumentException("count=" + count);
        return (byte)(b & (0xFF >>> (8 - count)));
    }

    /**
     * Get most significant bits from byte array
     */
    public static byte[] getMSBits(byte[] bytes, int count) {
        if (count <= 0)
            throw new IllegalArgumentException("count=" + count);

        if (count <= 8)
            return new byte[] { getMSBits(bytes[0], count) };

        final int length = bytes.length;
        final int div = count / 8; // full bytes count
        final int mod = count % 8; // unconsidered bits

        byte[] r = new byte[div + (mod == 0 ? 0 : 1)];
        // When count covers the whole array, the input is copied right-aligned into the result. If
        // count exceeds length*8, leading zero bytes remain.
        if (count >= length * 8) {
            System.arraycopy(bytes, 0, r, div - length + (mod == 0 ? 0 : 1), length);
        }else {
            System.arraycopy(bytes, 0, r, 0, div);
            if (mod == 0)
                return r;
            // The partial byte is loaded as the top mod bits, then the whole array is shifted
            // right so the bits become right-aligned.
            r[div] = (byte)((getMSBits(bytes[div], mod) & 0xFF) << (8 - mod));
            // right shift by 8 - mod
            r = rightShiftUnsigned(r, 8 - mod);
        }
        return r;
    }

    /**
     * Get least significant bits from byte array.
     * Result array contains only required bytes count
     * For example <br/>
     * bytes = [(byte)0x50, (byte)0x07, (byte)0x89] = [01010000, 00000111, 10001001] <br/>
     * count = 15 = 00000000, LSB { 00000111, 10001001 } = 00000111 + 1000100*1*; 1*
     * 1 bit will be added, because required count % 8 not zero <br/>
     * result = { 00000111, 10001001 } = { 0x07, (byte)0x89 } // { 0x07, (byte)0x89 } bytes array return
     */
    public static byte[] getLSBits(byte[] bytes, int count) {
        if (count <= 0)
            throw new IllegalArgumentException("count=" + count);

        final int length = bytes.length;
        if (count <= 8)
            return new byte[] { getLSBits(bytes[length - 1], count) };

        final int div = count / 8; // full bytes count
        final int mod = count % 8; // unconsidered bits

        byte[] r = new byte[div + (mod == 0 ? 0 : 1)];
        if (count >= length * 8) {
            System.arraycopy(bytes, 0, r, div - length + (mod == 0 ? 0 : 1), length);
        }else {
            // The full bytes go in after the partial byte when mod is non-zero, or from index 0
            // otherwise.
            System.arraycopy(bytes, length - div, r, 1 - (mod == 0 ? 1 : 0), div);
            if (mod == 0)
                return r;
            r[0] = getLSBits(bytes[length - div - 1], mod);
        }
        return r;
    }

    public static byte[] rightShiftUnsigned(byte[] bytes, int count) {
        if (count < 0)
            throw new IllegalArgumentException("count=" + count);
        // A zero count returns the same array instance, not a copy.
        if (count == 0)
            return bytes;
        final int length = bytes.length;
        final int div = count / 8; // full bytes shift
        if (div >= length)
            return new byte[length];

        final int mod = count % 8; // not full bytes shift
        if (div > 0) {
            byte[] tmp = new byte[length];
            System.arraycopy(bytes, 0, tmp, div, length - div);
            bytes = tmp;
        }

        if (mod == 0)
            return bytes;

        byte[] r = new byte[length];

        // bits carried over from the previous byte
        byte b = 0;

        // byte logic shift right
        for (int i = div; i < length; i++) {
            // Each output byte takes the carried low bits of the previous byte plus the top 8-mod
            // bits of this one. For mod=3, 0xFF,0x00 becomes 0x1F,0xE0.
            r[i] = (byte)(b | getMSBits(bytes[i], 8 - mod));
            b = (byte)((getLSBits(bytes[i], mod) & 0xFF) << (8 - mod));
        }

        return r;
    }

    /**
     * Unsigned left bit shift over the whole byte array (multi precision bit shift).
     * Bits shifted out on the left are dropped, zeros are shifted in on the right.
     * @param bytes bytes to shift
     * @param count bit count
     * @return shifted bytes of the same length
     */
    public static byte[] leftShiftUnsigned(byte[] bytes, int count) {
        if (count < 0)
            throw new IllegalArgumentException("count=" + count);
        // A zero count returns the same array instance, not a copy.
        if (count == 0)
            return bytes;

        final int length = bytes.length;
        final int div = count / 8; // full bytes shift
        if (div >= length)
            return new byte[length];
        final int mod = count % 8; // not full bytes shift
        if (div > 0) {
            byte[] tmp = new byte[length];
            System.arraycopy(bytes, div, tmp, 0, length - div);
            bytes = tmp;
        }

        if (mod == 0)
            return bytes;

        byte[] r = new byte[length];
        // Only the first length-div bytes get shifted bits; the ones after them stay zero.
        for (int i = 0; i < length - div - 1; i++)
            r[i] = (byte)((getLSBits(bytes[i], 8 - mod) & 0xFF) << mod | getMSBits(bytes[i + 1], mod));
        r[length-div - 1] = (byte)((getLSBits(bytes[length-div - 1], 8 - mod) & 0xFF) << mod);
        return r;
    }

    /**
     * Parity (XOR) of all bits in byte array
     */
    public static byte xorBits(byte[] bytes) {
        byte r = 0;
        for (byte b : bytes)
            for (int i = 1; i <= 8; i++)
                r ^= (byte)(((b & 0xFF) >>> (8 - i)) & (byte)0x01);
        return r;
    }

    public static byte[] xorBytes(byte[] bytes1, byte[]bytes2) {
        if (bytes1.length != bytes2.length)
            throw new IllegalArgumentException(
                    "bytes1 length = " + bytes1.length + ". bytes2 length = " + bytes2.length);

        byte[] r = new byte[bytes1.length];
        for (int i = 0; i < bytes1.length; i++)
            r[i] = (byte)(bytes1[i] ^ bytes2[i]);
        return r;
    }

    /**
     * This is CRC-16 with polynomial 0x1021 and initial value 0xFFFF, MSB first, with no
     * reflection and no final XOR. The result is returned big-endian.
     */
    public static byte[] crc16(byte[] bytes) {
        int crc = 0x0000FFFF;
        int polynomial = 0x00001021;
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit   = ((b   >> (7-i) & 1) == 1);
                boolean c15   = ((crc >> 15    & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polynomial;
            }
        }
        // The shifts let bits pile up above bit 15, so only the low 16 bits are kept.
        crc &= 0xFFFF;
        byte[] r = new byte[2];
        r[0] = (byte)(crc >>> 8);
        r[1] = (byte)(crc & 0x00FF);
        return r;
    }

}
