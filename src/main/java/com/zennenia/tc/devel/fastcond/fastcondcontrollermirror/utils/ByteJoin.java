/*
 * Packs bit fields into the given byte array in place: stream bit n is bit n%8 of byte n/8,
 * counted from the least significant bit. Every writer reduces to writeBit, so writes are made in
 * place and the caller keeps the same array.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.utils;

public class ByteJoin {
    private byte[] data;

    public ByteJoin(byte[] data) {
        this.data = data;
    }

    /**
     * Clears the target bit and then ORs in the new value, so bitValue must be 0 or 1; any other
     * value leaves data unchanged.
     */
    public void writeBit(byte bitValue, int offset) {
        if (offset/8 > data.length)
            return;
        if (bitValue < 0 || bitValue > 1)
            return;
        if(offset/8 < 0 || offset/8 >= data.length) {
            System.out.print("sdfsdfsdf");
        }
        data[offset/8] &= ~(1 << offset%8);
        data[offset/8] |= bitValue << offset%8;
    }

    public void write(byte value, int offset, int bitCount) {
        if (bitCount <= 0 || bitCount > 8)
            return;
        for(int i = 0; i < bitCount; i++) {
            writeBit((byte) ((value >> i) & 1), offset+i);
        }
    }

    public void write(short value, int offset, int bitCount) {
        if (bitCount <= 0 || bitCount > 16)
            return;
        while(bitCount > 0) {
            // The first chunk holds bitCount%8 bits (8 when that is zero) from the low end of
            // value and is placed last. For example, 12 bits of 0x123 write 0x3 at offset+8 and
            // then 0x12 at offset.
            int writeLen = (bitCount%8 == 0) ? 8 : bitCount%8;
            write((byte) value, offset + bitCount - writeLen, writeLen);
            bitCount -= writeLen;
            value >>= writeLen;
        }
    }

    public void write(int value, int offset, int bitCount) {
        if (bitCount <= 0 || bitCount > 32)
            return;
        while(bitCount > 0) {
            int writeLen = (bitCount%8 == 0) ? 8 : bitCount%8;
            write((byte) value, offset + bitCount - writeLen, writeLen);
            bitCount -= writeLen;
            value >>= writeLen;
        }
    }

    public void write(byte[] value, int offset, int bitCount) {
        // Whole bytes go out 8 bits each; the byte where bitCount runs out gives only its low
        // remaining bits, and any later bytes are ignored.
        for(int i = 0; i < value.length; i++) {
            if (bitCount > 8) {
                write(value[i], offset, 8);
                bitCount -= 8;
                offset += 8;
            } else if (bitCount > 0) {
                write(value[i], offset, bitCount);
                break;
            } else {
                break;
            }
        }
    }

    public byte[] getData() {
        return data;
    }
}
