/*
 * Byte- and bit-level helpers for card data: hex conversion, building a Wiegand key string, bit
 * extraction and shifts across arrays, parity and XOR, and a CRC-16. The array bit helpers treat a
 * byte array as one big-endian bit string. extractBitsFromBytes and addParityBitsToBytes are built
 * from the shift and getMSBits/getLSBits helpers.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class Tools {
	
	public static String bytesToHexString(byte[] bytes) {
		return Common.bytesToHexString(bytes).toUpperCase();
	}

	public static byte[] hexStringToBytes(String hexString) {
		return Common.hexStringToBytes(hexString);
	}

	/**
	 * Left-pads the hex to the mode's byte width, prepends a fixed per-mode byte and right-pads
	 * W26 and W34 with zero bytes, so every key is 16 hex characters; e.g. W26 with {0xAB} gives
	 * "180000AB00000000". Padding only prepends, so longer input passes through unshortened, and a
	 * null mode throws IllegalArgumentException.
	 */
	public static String bytesToKey(byte[] bytes, MifareWiegandMode wiegandMode) {
		String key = bytesToHexString(bytes);
		
		if (wiegandMode == MifareWiegandMode.W26) {
			while (key.length() < 6) {
				key = "00" + key;
			}
			
			key = "18" + key + "00000000";
		} else if (wiegandMode == MifareWiegandMode.W34) {
			while (key.length() < 8) {
				key = "00" + key;
			}
			
			key = "20" + key + "000000";
		} else if (wiegandMode == MifareWiegandMode.W58) {
			while (key.length() < 14) {
				key = "00" + key;
			}
			
			key = "38" + key;
		} else {
			throw new IllegalArgumentException();
		}
		
		return key;
	}
	
	public static byte[] reverseBytes(byte[] bytes) {
		int length = bytes.length;
		
		byte[] reversedBytes = new byte[length];
		
		for (int i = 0; i < length; i++) {
			reversedBytes[i] = bytes[length - i - 1];
		}
		
		return reversedBytes;
	}
	
	/**
	 * Counts the '1' characters and returns their parity, 1 when the count is odd; e.g. "1011"
	 * gives 1, and all other characters are ignored.
	 */
	public static int xorBinaryString(String s) {
		int count = 0;
		int index = -1;
		
		while (true) {
			index = s.indexOf("1", index + 1);
			
			if (index == -1) {
				break;
			}
			
			count++;
		} 
		
		return count % 2 == 0 ? 0 : 1;
	}
	
	/**
	 * The result is one byte longer. Every input bit moves right by one behind a leading
	 * odd-parity bit over the first half of the bits, and an even-parity bit over the second half
	 * follows the last input bit. The low six bits of the last byte stay zero; e.g. 3 bytes give
	 * 24 data bits + 2 parity bits = 26 bits in 4 bytes.
	 */
	public static byte[] addParityBitsToBytes(byte[] bytes) {
		byte[] bytesWithParityBits = new byte[bytes.length + 1];
		byte[] msBits = getMSBits(bytes, bytes.length * 8 / 2);
		byte[] lsBits = getLSBits(bytes, bytes.length * 8 / 2);
		int msParityBit = xorBits(msBits) == 1 ? 0 : 1;					// odd
		int lsParityBit = xorBits(lsBits);								// even
		
		byte msByte = (byte)(msParityBit << 7);
		
		for (int i = 0; i < bytes.length; i++) {
			msByte = (byte)(msByte | ((bytes[i] & 0xFF) >>> 1));
			bytesWithParityBits[i] = msByte;
			msByte = (byte)((bytes[i] & 0x01) << 7);
		}

		msByte = (byte)(msByte | (lsParityBit << 6));
		
		bytesWithParityBits[bytesWithParityBits.length - 1] = msByte;
		
		return bytesWithParityBits;
	}
	
	/**
	 * Shifts the field up to the top, then down to the bottom, and keeps the fewest trailing bytes
	 * that hold it, so the result is right-aligned; e.g. offset 4, length 12 of {0xAB,0xCD} goes
	 * {0xBC,0xD0} then {0x0B,0xCD}.
	 */
	public static byte[] extractBitsFromBytes(byte[] bytes, int offset, int length) {
		if (offset < 0 || offset >= bytes.length * 8) {
			throw new IllegalArgumentException("offset=" + offset);
		}
		
		// The end must not go past the array, so a field that ends on the last bit is
		// accepted.
		if (length <= 0 || offset + length > bytes.length * 8) {
			throw new IllegalArgumentException("offset=" + offset + ". length=" + length);
		}
		
		bytes = leftShiftUnsigned(bytes, offset);
		bytes = rightShiftUnsigned(bytes, bytes.length * 8 - length);
		
		bytes = Arrays.copyOfRange(bytes, bytes.length - length / 8 - (length % 8 == 0 ? 0 : 1), bytes.length);
		
		return bytes;
	}
	
	/**
	 * Moves the top count bits down to the low end, e.g. count 3 of 0xE5 gives 0x07.
	 */
	public static byte getMSBits(byte b, int count) {
		if (count <= 0 || count > 8) {
			throw new IllegalArgumentException("count=" + count);
		}
		
		return (byte)((b & 0xFF) >>> (8 - count));
	}
	
	/**
	 * Masks to the low count bits in place, e.g. count 3 of 0xE5 gives 0x05.
	 */
	public static byte getLSBits(byte b, int count) {
		if (count <= 0 || count > 8) {
			throw new IllegalArgumentException("count=" + count);
		}
		
		return (byte)(b & (0xFF >>> (8 - count)));
	}
	
	/**
	 * Returns the first count bits, right-aligned, in the smallest array that holds them. For a
	 * partial byte, the top bits of the next byte are placed high and the whole array is then
	 * shifted right; e.g. count 12 of {0xAB,0xCD,0xEF} gives {0x0A,0xBC}. When count reaches the
	 * array's bit length, the input is copied right-aligned into a zero-padded array.
	 */
	public static byte[] getMSBits(byte[] bytes, int count) {
		if (count <= 0) {
			throw new IllegalArgumentException("count=" + count);
		}
		
		int bytesLength = bytes.length;
		
		if (count <= 8) {
			return new byte [] { getMSBits(bytes[0], count) };
		}
		
		int countBytes = count / 8;
		int countBits = count % 8;
		
		byte[] msBytes = new byte[countBytes + (countBits == 0 ? 0 : 1)];
		
		if (count >= bytes.length * 8) {
			System.arraycopy(bytes, 0, msBytes, countBytes - bytesLength + (countBits == 0 ? 0 : 1), bytesLength);
			
			return msBytes;
		} else {
			System.arraycopy(bytes, 0, msBytes, 0, countBytes);
			
			if (countBits == 0) {
				return msBytes;
			} else {
				msBytes[countBytes]	= (byte)((getMSBits(bytes[countBytes], countBits) & 0xFF) << (8 - countBits));
				msBytes = rightShiftUnsigned(msBytes, 8 - countBits);
				
				return msBytes;
			}
		}
	}
	
	/**
	 * Keeps the last count bits, already right-aligned. Whole trailing bytes are copied, and the
	 * low bits of the byte before them go into element 0; e.g. count 12 of {0xAB,0xCD,0xEF} gives
	 * {0x0D,0xEF}.
	 */
	public static byte[] getLSBits(byte[] bytes, int count) {
		if (count <= 0) {
			throw new IllegalArgumentException("count=" + count);
		}
		
		int bytesLength = bytes.length;
		
		if (count <= 8) {
			return new byte [] { getLSBits(bytes[bytesLength - 1], count) };
		}
		
		int countBytes = count / 8;
		int countBits = count % 8;
		
		byte[] lsBytes = new byte[countBytes + (countBits == 0 ? 0 : 1)];
		
		if (count >= bytes.length * 8) {
			System.arraycopy(bytes, 0, lsBytes, countBytes - bytesLength + (countBits == 0 ? 0 : 1), bytesLength);
			
			return lsBytes;
		} else {
			System.arraycopy(bytes, bytesLength - countBytes, lsBytes, 1 - (countBits == 0 ? 1 : 0), countBytes);
			
			if (countBits == 0) {
				return lsBytes;
			} else {
				lsBytes[0]	= getLSBits(bytes[bytesLength - countBytes - 1], countBits);
				
				return lsBytes;
			}
		}
	}
	
	/**
	 * Returns the input array itself when countBits is 0, otherwise a new array of the same
	 * length. Whole bytes move first, then the leftover bits carry from each byte's low end into
	 * the next byte's high end. A shift of the full width or more yields all zeros.
	 */
	public static byte[] rightShiftUnsigned(byte[] bytes, int countBits) {
		if (countBits < 0) {
			throw new IllegalArgumentException("count=" + countBits);
		}
		
		if (countBits == 0) {
			return bytes;
		}
		
		int length = bytes.length;
		
		int countBytes = countBits / 8;
		
		if (countBytes >= length) {
			return new byte[length];
		}
		
		countBits = countBits % 8;
		
		if (countBytes > 0) {
			byte[] temp = new byte[length];
			System.arraycopy(bytes, 0, temp, countBytes, length - countBytes);
			bytes = temp;
		}
		
		if (countBits == 0) {
			return bytes;
		}
		
		byte[] shiftedRightBytes = new byte[length];
		byte leftFilledByte = 0x00;
		
		// The first countBytes entries of the new array stay zero because the byte move emptied
		// them.
		for (int i = countBytes; i < length; i++) {
			shiftedRightBytes[i] = (byte)(leftFilledByte | getMSBits(bytes[i], 8 - countBits));
			leftFilledByte = getLSBits(bytes[i], countBits);
			leftFilledByte = (byte)((leftFilledByte & 0xFF) << (8 - countBits));
		}
		
		return shiftedRightBytes;
	}
	
	/**
	 * Mirrors rightShiftUnsigned: bytes move toward index 0, and each byte takes its low bits from
	 * the top of the next byte.
	 */
	public static byte[] leftShiftUnsigned(byte[] bytes, int countBits) {
		if (countBits < 0) {
			throw new IllegalArgumentException("count=" + countBits);
		}
		
		if (countBits == 0) {
			return bytes;
		}
		
		int length = bytes.length;
		
		int countBytes = countBits / 8;
		
		if (countBytes >= length) {
			return new byte[length];
		}
		
		countBits = countBits % 8;
		
		if (countBytes > 0) {
			byte[] temp = new byte[length];
			System.arraycopy(bytes, countBytes, temp, 0, length - countBytes);
			bytes = temp;
		}
		
		if (countBits == 0) {
			return bytes;
		}
		
		byte[] shiftedLeftBytes = new byte[length];
		
		for (int i = 0; i < length - countBytes - 1; i++) {
			shiftedLeftBytes[i] = (byte)((getLSBits(bytes[i], 8 - countBits) & 0xFF) << countBits
					| getMSBits(bytes[i + 1], countBits));
		}
		
		// The last kept byte has nothing to its right, so its bottom countBits bits are
		// zero-filled.
		shiftedLeftBytes[length - countBytes - 1] = (byte)((getLSBits(
				bytes[length - countBytes - 1], 8 - countBits) & 0xFF) << countBits);
		
		return shiftedLeftBytes;
	}
	
	/**
	 * Returns 1 when the total number of set bits across all bytes is odd, else 0; an empty array
	 * gives 0.
	 */
	public static byte xorBits(byte[] bytes) {
		byte xorBits = 0x00;
		
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			
			for (int j = 1; j <= 8; j++)
			{
				xorBits = (byte)(xorBits ^ (((b & 0xFF) >>> (8 - j)) & 0x01));
			}
		}
		
		return xorBits;
	}
	
	public static byte[] xorBytes(byte[] bytes1, byte[] bytes2) {
		if (bytes1.length != bytes2.length) {
			throw new IllegalArgumentException("bytes1 length = " + bytes1.length + ". bytes2 length = " + bytes2.length);
		}
		
		byte[] xorBits = new byte[bytes1.length];
		
		for (int i = 0; i < bytes1.length; i++) {
			xorBits[i] = (byte)(bytes1[i] ^ bytes2[i]);
		}
		
		return xorBits;
	}
	
	/**
	 * Bitwise CRC-16 with polynomial 0x1021 and start value 0xFFFF, with no bit reflection and no
	 * final XOR, returned high byte first.
	 */
	public static byte[] crc16(byte[] bytes) {
		int crc = 0xFFFF;
        int polynomial = 0x1021;
 
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
 
        // crc is an int and grows past 16 bits during the loop; each step reads only bit 15, and
        // this mask drops the higher bits.
        crc &= 0xffff;
        
        byte[] bytesCrc16 = new byte[2];
        
        bytesCrc16[0] = (byte)(crc >>> 8);
        bytesCrc16[1] = (byte)(crc & 0xFF);
 
        return bytesCrc16;
	}

}
