package com.dralevel.reader.pcsc.emv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One BER-TLV data object of EMV card data: its tag (all tag bytes as one number, e.g. 0x9F38),
 * the length and the value. A data object list (PDOL) holds tags and lengths only, so its entries
 * have an empty value.
 */
public record Tlv(int tag, int length, byte[] value)
{
	/**
	 * PDOL differs from NORMAL in two ways: it does not skip 00 and FF, and it keeps no value
	 * bytes.
	 */
	public enum DecodeMode
	{
		/** tag, length and value */
		NORMAL,
		/** tag and length only (data object list) */
		PDOL
	}

	/**
	 * The data ends inside a tag, a length or a value.
	 */
	public static class UnderflowError extends Exception
	{
		public UnderflowError(String message)
		{
			super(message);
		}
	}

	/**
	 * The data is not valid BER-TLV (a tag longer than 4 bytes, an indefinite or too long length).
	 */
	public static class TlvError extends Exception
	{
		public TlvError(String message)
		{
			super(message);
		}
	}

	/**
	 * Decodes the data objects that follow each other in data. The padding bytes 00 and FF that
	 * EMV allows between objects are skipped.
	 */
	public static List<Tlv> decode(byte[] data, DecodeMode mode) throws UnderflowError, TlvError
	{
		List<Tlv> result = new ArrayList<>();
		int pos = 0;
		while (pos < data.length)
		{
			int first = data[pos] & 0xFF;
			// In PDOL mode 00 and FF are read as tags, not skipped as padding.
			if (mode == DecodeMode.NORMAL && (first == 0x00 || first == 0xFF))
			{
				pos++;
				continue;
			}

			// tag: the low five bits all set mean more tag bytes follow, each with bit 8 set
			// while another one follows
			int tag = first;
			int tagBytes = 1;
			pos++;
			if ((first & 0x1F) == 0x1F)
			{
				int b;
				do
				{
					if (pos >= data.length)
					{
						throw new UnderflowError("data ends inside a tag");
					}
					if (++tagBytes > 4)
					{
						throw new TlvError("tag longer than 4 bytes");
					}
					b = data[pos++] & 0xFF;
					// For 9F 38 the tag becomes 0x9F38; the loop ends at the first byte with bit 8
					// clear.
					tag = (tag << 8) | b;
				}
				while ((b & 0x80) != 0);
			}

			// length: short form below 0x80, else 0x81..0x84 give the number of length bytes
			if (pos >= data.length)
			{
				throw new UnderflowError("data ends before the length of tag " + Integer.toHexString(tag));
			}
			int length = data[pos++] & 0xFF;
			if (length > 0x7F)
			{
				int count = length & 0x7F;
				// Only 0x81 to 0x83 pass, so a length has at most three bytes and stays positive
				// in an int; 0x80 (indefinite) and 0x84 and above are refused.
				if (count == 0 || count > 3)
				{
					throw new TlvError("unsupported length form " + Integer.toHexString(length));
				}
				if (pos + count > data.length)
				{
					throw new UnderflowError("data ends inside the length of tag " + Integer.toHexString(tag));
				}
				length = 0;
				for (int i = 0; i < count; i++)
				{
					// For 82 01 2C the length is 0x012C, that is 300.
					length = (length << 8) | (data[pos++] & 0xFF);
				}
			}

			// A PDOL entry has no value, so the next tag starts right after the length.
			if (mode == DecodeMode.PDOL)
			{
				result.add(new Tlv(tag, length, new byte[0]));
				continue;
			}
			if (pos + length > data.length)
			{
				throw new UnderflowError("data ends inside the value of tag " + Integer.toHexString(tag));
			}
			result.add(new Tlv(tag, length, Arrays.copyOfRange(data, pos, pos + length)));
			pos += length;
		}
		return result;
	}
}
