/*
 * Loads a firmware image file into memory and reads header fields from fixed offsets. A file is
 * accepted only if it is 64 bytes to 896 KiB long, starts with the 8-byte signature and has
 * version byte 1 or 2 at offset 8. Any failure leaves fileBuffer null and throws McuFileException.
 * After that, each getter returns -1 and getRevisionDate returns "?".
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.server.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class McuFile {
	public static final String MCU_FILE_SIGN = "UNITCODE";
	private static final int MCU_FILE_MAX_SIZE = 896 * 1024;
	protected byte[] fileBuffer = null;

	public static class McuFileException extends Exception {
		public McuFileException(String s) {
			super(s);
		}
	}

	public McuFile(File file) throws McuFileException {
		loadMcu(file);
	}

	public void loadMcu(File xFile) throws McuFileException {
		try {
			FileInputStream xStream = new FileInputStream(xFile);
			long lFileLen = xStream.getChannel().size();

			// The upper limit is 896*1024 = 917,504 bytes, and 64 bytes is the smallest file
			// accepted.
			if (lFileLen < 64 || lFileLen > MCU_FILE_MAX_SIZE) {
				xStream.close();
				throw new McuFileException("wrong file format");
			}

			int iFileLen = (int) lFileLen;
			fileBuffer = new byte[iFileLen];

			// A single read must fill the whole buffer; a short read counts as a failure.
			if (xStream.read(fileBuffer) != iFileLen) {
				fileBuffer = null;
				xStream.close();
				throw new McuFileException("failed to read file");
			}

			xStream.close();
			byte mcuFileVersion = fileBuffer[8];

			if (!MCU_FILE_SIGN.equals(new String(fileBuffer, 0, 8))
					||
					((mcuFileVersion != 1) && (mcuFileVersion != 2))) {
				fileBuffer = null;
				throw new McuFileException("wrong file format");
			}
		} catch (IOException xE) {
			fileBuffer = null;
			throw new McuFileException("failed to read file, xE:" + xE);
		}
	}

	public int getSubBranch() {

		if (fileBuffer == null)
			return -1;
		// The mask yields an unsigned 16-bit value, so a short of -1 becomes 65535.
		return Message.getShort(fileBuffer, 12) & 0xFFFF;
	}

	public int getBranch() {

		if (fileBuffer == null)
			return -1;
		return Message.getShort(fileBuffer, 14) & 0xFFFF;
	}

	public int getRevision() {

		if (fileBuffer == null)
			return -1;
		return Message.getInt(fileBuffer, 16);
	}

	public int getRevisionYear() {

		if (fileBuffer == null)
			return -1;
		// The year is returned as a signed short, without masking.
		return Message.getShort(fileBuffer, 20);
	}

	public int getRevisionMonth() {

		if (fileBuffer == null)
			return -1;
		// Month and day are raw signed bytes, so a value of 128 or more comes out negative and
		// getRevisionDate then returns "?".
		return fileBuffer[22];
	}

	public int getRevisionDay() {

		if (fileBuffer == null)
			return -1;
		return fileBuffer[23];
	}

	public String getRevisionDate() {
		int y = getRevisionYear();
		int m = getRevisionMonth();
		int d = getRevisionDay();

		// Any negative part, including the -1 returned with no file loaded, gives "?". Otherwise
		// the year is zero-padded to four digits and the month and day to two.
		if ((y < 0) || (m < 0) || (d < 0))
			return "?";
		else
			return String.format("%04d-%02d-%02d", y, m, d);
	}

	public byte[] getFileBuffer() {
		return fileBuffer;
	}
}
