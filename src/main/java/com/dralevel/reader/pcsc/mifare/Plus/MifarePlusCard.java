package com.dralevel.reader.pcsc.mifare.Plus;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReader;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.PiccA;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A MIFARE Plus card. On security level 1 it answers the MIFARE Classic commands (see
 * {@link #asClassic()}); on level 0 it is personalised with WritePerso / CommitPerso; on level 3
 * a sector is opened with the AES First Authenticate and blocks are read and written in plain
 * with MACs. The key data sits in the block "P" BLOCK under the AES key "P" KEY (key A of the
 * sector) and is laid out as Wiegand data with a leading parity bit.
 */
public class MifarePlusCard extends PiccA
{
	private static final byte STATUS_OK = (byte) 0x90;
	private static final int CARD_NAME_PLUS_SL1_2K = 0x0036;
	private static final int CARD_NAME_PLUS_SL1_4K = 0x0037;
	private static final int CARD_NAME_PLUS_SL2_2K = 0x0038;
	private static final int CARD_NAME_PLUS_SL2_4K = 0x0039;

	private final PcscCardReader reader;
	private final boolean sl1;

	// level 3 session after First Authenticate
	private byte[] ti;
	private byte[] kMac;
	private int readCounter;
	private int writeCounter;

	public MifarePlusCard(PcscCardReader reader, SpnxCardTerminal terminal, SpnxCard card, ReaderParams readerParams, boolean sl1)
	{
		super(terminal, card, readerParams);
		this.reader = reader;
		this.sl1 = sl1;
		Tracer.trace("mifare plus card created. sl1=" + sl1);
	}

	/**
	 * Whether an ISO 14443-4 card is a MIFARE Plus: its GetVersion (ISO wrapped) names vendor NXP
	 * (04) and type MIFARE Plus (02). The card is reset afterwards in any case.
	 */
	public static boolean test(SpnxCard card) throws SpnxCardException, InterruptedException
	{
		try
		{
			// GetVersion wrapped as an ISO command. The expected answer is 7 version bytes, then
			// status 91 AF saying further frames follow. Those frames are never requested; the
			// reset below ends the exchange.
			byte[] response = card.transmit(new byte[] { (byte) 0x90, 0x60, 0x00, 0x00, 0x00 });
			Tracer.trace("response=[" + Tools.bytesToHexString(response) + "]");
			return response.length == 9 && response[7] == (byte) 0x91 && response[8] == (byte) 0xAF
					&& response[0] == 0x04 && response[1] == 0x02;
		}
		finally
		{
			// Runs even when transmit throws, so the card is always left reset and held
			// exclusively.
			card.reconnect(SpnxCard.SpnxCardDisposition.RESET_CARD, SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE, 5000L);
		}
	}

	/**
	 * The memory size of a MIFARE Plus on security level 1 or 2 from the PC/SC card name of its
	 * ATR (0036 / 0038: 2K, 0037 / 0039: 4K), or null for any other card.
	 */
	public static MifarePlusCardMemorySize detectMemorySize(SpnxCard card, byte[] atr)
	{
		if (atr == null || atr.length < 8)
		{
			return null;
		}
		// The card name is the big-endian pair 7 and 6 bytes before the ATR's end. For example, an
		// ATR ending in 00 37 and five more bytes gives 0x0037, a 4K card.
		int cardName = ((atr[atr.length - 7] & 0xFF) << 8) | (atr[atr.length - 6] & 0xFF);
		switch (cardName)
		{
			case CARD_NAME_PLUS_SL1_2K, CARD_NAME_PLUS_SL2_2K:
				return MifarePlusCardMemorySize.PLUS_2K;
			case CARD_NAME_PLUS_SL1_4K, CARD_NAME_PLUS_SL2_4K:
				return MifarePlusCardMemorySize.PLUS_4K;
			default:
				return null;
		}
	}

	/**
	 * True for a card found on security level 1.
	 */
	public boolean isSl1()
	{
		return sl1;
	}

	@Override
	protected PcscDataMode getDataMode()
	{
		return PcscDataMode.fromName(readerParams.getString("P", "DATA_MODE"));
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws PcscException
	{
		Tracer.trace("called");
		try
		{
			// The read below needs the level 3 First Authenticate.
			if (sl1)
			{
				throw new DescribedPcscException("Mifare.Plus.Error.NotSecurityLevel3");
			}
			WiegandMode wiegandMode = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));
			if (wiegandMode == null)
			{
				throw new DescribedPcscException("Mifare.Plus.Error.WiegandModeNotSpecified");
			}
			int block = readerParams.getInt("P", "BLOCK");
			// Block 0 and sector trailers are turned down. Trailers are blocks 3, 7, ... 127 and
			// then 143, 159, ... 255.
			if (block < 1 || block > 255 || isSectorTrailer(block))
			{
				throw new DescribedPcscException("Mifare.Plus.Error.InvalidBlock");
			}
			String key = readerParams.getString("P", "KEY");
			// 32 hex digits make the 16-byte AES key.
			if (key.length() != 32 || !key.matches("[0-9A-Fa-f]+"))
			{
				throw new DescribedPcscException("Mifare.Plus.Error.InvalidKey");
			}
			// Authenticates with key A of the block's sector; for example, block 130 lies in
			// sector 32 and uses key 0x4040.
			if (!authenticate(getSectorKeyA(getSector(block)), Tools.hexStringToBytes(key)))
			{
				throw new DescribedPcscException("Mifare.Plus.Error.AuthenticationFailed");
			}
			byte[] data = readBlock(block);
			Tracer.trace("data from card memory = [" + Tools.bytesToHexString(data) + "]");
			// Skips bit 0, the leading parity bit, and keeps the Wiegand bytes that follow.
			return Tools.extractBitsFromBytes(data, 1, wiegandMode.getByteCount() * 8);
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Plus.Error.GetKeyDataFromMemoryFailed", ex);
		}
	}

	/**
	 * The card seen as a MIFARE Classic card of its size: on security level 1 it answers the
	 * Classic commands.
	 */
	public MifareClassicCard asClassic() throws PcscException
	{
		if (!sl1)
		{
			throw new DescribedPcscException("Mifare.Plus.Error.NotSecurityLevel1");
		}
		MifarePlusCardMemorySize size;
		try
		{
			size = detectMemorySize(card, card.getAtr());
		}
		catch (SpnxCardException ex)
		{
			throw new DescribedPcscException("Mifare.Card.Error.Request", ex);
		}
		MifareClassicCard.MifareClassicCardType type = size == MifarePlusCardMemorySize.PLUS_4K
				? MifareClassicCard.MifareClassicCardType.CLASSIC_4K : MifareClassicCard.MifareClassicCardType.CLASSIC_2K;
		return new MifareClassicCard(reader, terminal, card, type, readerParams);
	}

	/** The sector of a block: 4 blocks per sector below block 128, 16 above. */
	public static int getSector(int block)
	{
		// For example, block 127 is in sector 31, block 128 in sector 32 and block 255 in sector
		// 39.
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	public static boolean isSectorTrailer(int block)
	{
		// The last block of each sector.
		return block < 128 ? block % 4 == 3 : block % 16 == 15;
	}

	/** The key number of AES key A of a sector (key B is the next one). */
	public static int getSectorKeyA(int sector)
	{
		// Two key numbers per sector: sector 0 gives 0x4000 and sector 39 gives 0x404E.
		return 0x4000 + 2 * sector;
	}

	// ---------------------------------------------------------------- security level 0

	/**
	 * WritePerso: stores 16 bytes at a block or key address of a card on security level 0.
	 */
	public void writePerso(int address, byte[] data) throws PcscException
	{
		if (data.length != 16)
		{
			throw new IllegalArgumentException("WritePerso takes 16 bytes, got " + data.length);
		}
		byte[] command = new byte[19];
		command[0] = (byte) 0xA8;
		// Address low byte first, as for the key and block numbers below.
		command[1] = (byte) address;
		command[2] = (byte) (address >> 8);
		System.arraycopy(data, 0, command, 3, 16);
		checkStatus(request(command), "Mifare.Plus.Error.WritePersoFailed");
	}

	/**
	 * CommitPerso: ends the personalisation; the card leaves security level 0.
	 */
	public void commitPerso() throws PcscException
	{
		checkStatus(request(new byte[] { (byte) 0xAA }), "Mifare.Plus.Error.CommitPersoFailed");
	}

	// ---------------------------------------------------------------- security level 3

	/**
	 * First Authenticate with the AES key of keyNumber. False when the card refuses the key;
	 * after success the block commands below are MACed with the new session.
	 */
	public boolean authenticate(int keyNumber, byte[] key) throws PcscException
	{
		Tracer.trace("called. keyNumber=" + Integer.toHexString(keyNumber));
		byte[] response = request(new byte[] { 0x70, (byte) keyNumber, (byte) (keyNumber >> 8), 0x00 });
		// An accepted key gives status 90 followed by rndB encrypted in 16 bytes.
		if (response.length != 17 || response[0] != STATUS_OK)
		{
			Tracer.trace("first authenticate refused: [" + Tools.bytesToHexString(response) + "]");
			return false;
		}
		byte[] rndB = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(response, 1, 17));
		byte[] rndA = new byte[16];
		// A new rndA for every authentication.
		new SecureRandom().nextBytes(rndA);
		byte[] part2 = new byte[32];
		System.arraycopy(rndA, 0, part2, 0, 16);
		// rndA and rndB rotated left by one byte go out as one 32-byte CBC message, so the second
		// half is chained to the first.
		System.arraycopy(rotateLeft(rndB), 0, part2, 16, 16);
		byte[] command = new byte[33];
		command[0] = 0x72;
		System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, part2), 0, command, 1, 32);
		response = request(command);
		if (response.length != 33 || response[0] != STATUS_OK)
		{
			Tracer.trace("authentication refused: [" + Tools.bytesToHexString(response) + "]");
			return false;
		}
		byte[] answer = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(response, 1, 33));
		// The decrypted answer starts with TI (4 bytes) and then rndA rotated left. A mismatch
		// throws instead of returning false.
		if (!Arrays.equals(Arrays.copyOfRange(answer, 4, 20), rotateLeft(rndA)))
		{
			throw new DescribedPcscException("Mifare.Plus.Error.DifferentRndA");
		}
		// Nothing of the previous session changes before this point, so a refused or failed
		// authentication keeps it.
		ti = Arrays.copyOfRange(answer, 0, 4);
		// MAC key input: rndA 7..11, rndB 7..11, rndA 0..4 XOR rndB 0..4, then the fixed last
		// byte.
		byte[] sv = new byte[16];
		System.arraycopy(rndA, 7, sv, 0, 5);
		System.arraycopy(rndB, 7, sv, 5, 5);
		for (int i = 0; i < 5; i++)
		{
			sv[10 + i] = (byte) (rndA[i] ^ rndB[i]);
		}
		sv[15] = 0x22;
		kMac = aes(Cipher.ENCRYPT_MODE, key, sv);
		// Both counters start at 0 for each session.
		readCounter = 0;
		writeCounter = 0;
		return true;
	}

	/**
	 * Reads one block in plain with MACs on command and response (command 33).
	 */
	public byte[] readBlock(int block) throws PcscException
	{
		requireSession();
		byte[] command = { 0x33, (byte) block, (byte) (block >> 8), 0x01 };
		// The MAC covers the command byte, the read counter, TI, and the block number plus count
		// as sent.
		byte[] macInput = concat(new byte[] { command[0] }, counter(readCounter), ti, Arrays.copyOfRange(command, 1, 4));
		byte[] response = request(concat(command, mac(macInput)));
		checkStatus(response, "Mifare.Plus.Error.ReadFailed");
		// Status, 16 data bytes and an 8-byte MAC.
		if (response.length != 1 + 16 + 8)
		{
			throw new DescribedPcscException("Mifare.Plus.Error.ReadFailed");
		}
		// Incremented before the response MAC is checked, because the expected MAC uses the new
		// count. The count stays up even if that check fails.
		readCounter++;
		byte[] data = Arrays.copyOfRange(response, 1, 17);
		byte[] expected = mac(concat(new byte[] { STATUS_OK }, counter(readCounter), ti, Arrays.copyOfRange(command, 1, 4), data));
		if (!Arrays.equals(expected, Arrays.copyOfRange(response, 17, 25)))
		{
			throw new DescribedPcscException("Mifare.Plus.Error.WrongMac");
		}
		return data;
	}

	/**
	 * Writes one block in plain with MACs on command and response (command A3).
	 */
	public void writeBlock(int block, byte[] data) throws PcscException
	{
		requireSession();
		if (data.length != 16)
		{
			throw new IllegalArgumentException("a block is 16 bytes, got " + data.length);
		}
		byte[] header = { (byte) 0xA3, (byte) block, (byte) (block >> 8) };
		byte[] macInput = concat(new byte[] { header[0] }, counter(writeCounter), ti, Arrays.copyOfRange(header, 1, 3), data);
		byte[] response = request(concat(header, data, mac(macInput)));
		checkStatus(response, "Mifare.Plus.Error.WriteFailed");
		// As for reading, the response MAC is checked against the incremented count.
		writeCounter++;
		if (response.length != 9
				|| !Arrays.equals(mac(concat(new byte[] { STATUS_OK }, counter(writeCounter), ti)), Arrays.copyOfRange(response, 1, 9)))
		{
			throw new DescribedPcscException("Mifare.Plus.Error.WrongMac");
		}
	}

	private void requireSession() throws PcscException
	{
		// Null until the first successful authenticate().
		if (kMac == null)
		{
			throw new DescribedPcscException("Mifare.Plus.Error.NotAuthenticated");
		}
	}

	private static void checkStatus(byte[] response, String errorIdentifier) throws PcscException
	{
		// An empty response counts as an error too.
		if (response.length == 0 || response[0] != STATUS_OK)
		{
			Tracer.trace("error response=[" + Tools.bytesToHexString(response) + "]");
			throw new DescribedPcscException(errorIdentifier);
		}
	}

	private static byte[] counter(int value)
	{
		// Two bytes, low byte first. Values from 0x10000 on wrap, so 65536 gives 00 00.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	private static byte[] rotateLeft(byte[] b)
	{
		byte[] r = new byte[b.length];
		// Rotates one byte to the left, so 01 02 .. 10 becomes 02 .. 10 01. b must not be empty.
		System.arraycopy(b, 1, r, 0, b.length - 1);
		r[b.length - 1] = b[0];
		return r;
	}

	private static byte[] concat(byte[]... parts)
	{
		int length = 0;
		for (byte[] p : parts)
		{
			length += p.length;
		}
		byte[] r = new byte[length];
		int pos = 0;
		for (byte[] p : parts)
		{
			System.arraycopy(p, 0, r, pos, p.length);
			pos += p.length;
		}
		return r;
	}

	/**
	 * The 8-byte MAC of the card: the odd bytes of the AES-CMAC (RFC 4493) under the session MAC
	 * key.
	 */
	private byte[] mac(byte[] message) throws PcscException
	{
		byte[] cmac = cmac(kMac, message);
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			// Takes bytes 1, 3, ..., 15 of the 16-byte CMAC.
			r[i] = cmac[2 * i + 1];
		}
		return r;
	}

	static byte[] cmac(byte[] key, byte[] message) throws PcscException
	{
		byte[] k1 = doubleSubkey(aes(Cipher.ENCRYPT_MODE, key, new byte[16]));
		byte[] k2 = doubleSubkey(k1);
		// An empty message still makes one block. A 20-byte message gives 2 blocks, and the last
		// is padded with 0x80 and zeros, then XORed with K2. A 32-byte message ends complete and
		// is XORed with K1.
		int blocks = Math.max(1, (message.length + 15) / 16);
		boolean complete = message.length > 0 && message.length % 16 == 0;
		byte[] last = new byte[16];
		int lastStart = (blocks - 1) * 16;
		System.arraycopy(message, lastStart, last, 0, message.length - lastStart);
		if (!complete)
		{
			last[message.length - lastStart] = (byte) 0x80;
		}
		byte[] subkey = complete ? k1 : k2;
		for (int i = 0; i < 16; i++)
		{
			last[i] ^= subkey[i];
		}
		byte[] padded = new byte[blocks * 16];
		System.arraycopy(message, 0, padded, 0, lastStart);
		System.arraycopy(last, 0, padded, lastStart, 16);
		byte[] cbc = aes(Cipher.ENCRYPT_MODE, key, padded);
		// The CMAC is the last CBC block.
		return Arrays.copyOfRange(cbc, cbc.length - 16, cbc.length);
	}

	private static byte[] doubleSubkey(byte[] l)
	{
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			// Shifts the 128 bits left by one, each byte taking the top bit of the next.
			r[i] = (byte) ((l[i] << 1) | (i < 15 ? (l[i + 1] & 0xFF) >>> 7 : 0));
		}
		// When the top bit falls out, 0x87 is XORed into the last byte.
		if ((l[0] & 0x80) != 0)
		{
			r[15] ^= (byte) 0x87;
		}
		return r;
	}

	/** AES-CBC with a zero IV and no padding. */
	private static byte[] aes(int mode, byte[] key, byte[] data) throws PcscException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// Zero IV on every call, so calls are not chained. Data must be a multiple of 16 bytes
			// or doFinal throws, which surfaces as PcscException.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new PcscException(ex);
		}
	}
}
