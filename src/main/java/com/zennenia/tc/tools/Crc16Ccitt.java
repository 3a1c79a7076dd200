package com.zennenia.tc.tools;

/*
 * CRC-CCITT 16bit computation (initial value 0xFFFF, polynomial 0x1021)
 */

public class Crc16Ccitt
{


	/* CRC16 - polynomial for CRC-CCITT 16bit Modem File Transmission */

	private static final short init = (short)0xffff;
	private static final short poly = (short)0x1021;

	/**
	 * The register starts at 0xFFFF per instance and is never reset, so update() calls accumulate
	 * over all buffers.
	 */
	private short crc = init;

	public void update(byte[] buffer)
	{
		short    b;
		int      i;
		short    j;

		for (i = 0; i < buffer.length; i++)
		{
			b = buffer[i];
			// Masking to 0xFF drops sign extension so negative bytes feed in as 128..255.
			b &= 0xFF;	//to unsigned
			b = (short)(b << 8);
			b &= 0xFF00;
			crc = (short)(crc ^ b);
			for (j = 0; j < 8; j++)
			{
				// Tests the top bit before shifting; when it is set the shifted-out bit is
				// replaced by XOR with the polynomial.
				if ((crc & 0x8000) > 0)
				{
					crc = (short)((crc << 1) & 0xFFFE);
					crc = (short)(crc ^ poly);
				}
				else
				{
					crc = (short)((crc << 1) & 0xFFFE);
				}
			}
		}
	}

	public short get()
	{
		return crc;
	}
}
