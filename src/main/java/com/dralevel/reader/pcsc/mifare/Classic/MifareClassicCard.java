package com.dralevel.reader.pcsc.mifare.Classic;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.Configuration;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReader;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.PiccA;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.MifareIdGenMode;

import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A MIFARE Classic card (or a card read as one) reached through the reader's storage card
 * commands: load key (FF 82), general authenticate (FF 86), read (FF B0) and update (FF D6)
 * binary. The key data sits in the block "C" BLOCK under key A "C" KEY; in emission mode a card
 * still open with the transport key gets the key data and the key written.
 */
public class MifareClassicCard extends PiccA
{
	public enum MifareClassicCardType { CLASSIC_1K, CLASSIC_2K, CLASSIC_4K, MINI }

	/** Key A and B of a new card. */
	public static final byte[] TRANSPORT_KEY = Tools.hexStringToBytes("FFFFFFFFFFFF");

	private static final int KEY_TYPE_A = 0x60;
	private static final int KEY_TYPE_B = 0x61;

	private final PcscCardReader reader;
	private final MifareClassicCardType type;

	private int dataBlock;
	private byte[] key;
	private boolean parity;
	private WiegandMode wiegandMode;
	private MifareIdGenMode idGenMode;

	public MifareClassicCard(PcscCardReader reader, SpnxCardTerminal terminal, SpnxCard card,
			MifareClassicCardType type, ReaderParams readerParams)
	{
		super(terminal, card, readerParams);
		this.reader = reader;
		this.type = type;
		Tracer.trace("mifare classic card created. type=[" + type.name() + "]");
	}

	public MifareClassicCardType getType()
	{
		return type;
	}

	@Override
	protected PcscDataMode getDataMode()
	{
		return PcscDataMode.fromName(readerParams.getString("C", "DATA_MODE"));
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws PcscException
	{
		Tracer.trace("called");
		try
		{
			getAndCheckParameters();

			if (!authenticateKeyA(dataBlock, key) && !retryAuthentication(dataBlock, key))
			{
				// A card the configured key does not open counts as not emitted yet.
				if (!reader.getEmissionMode())
				{
					throw new DescribedPcscException("Mifare.Classic.Error.AuthenticationFailed");
				}
				performEmission();
			}

			byte[] data = readData(dataBlock);
			Tracer.trace("data from card memory = [" + Tools.bytesToHexString(data) + "]");
			// With parity the leading parity bit is skipped, so the value starts at bit 1.
			data = Tools.extractBitsFromBytes(data, parity ? 1 : 0, wiegandMode.getByteCount() * 8);
			Tracer.trace("key data = [" + Tools.bytesToHexString(data) + "]");
			return data;
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.GetKeyDataFromMemoryFailed", ex);
		}
	}

	/**
	 * With the MifareOperatingDistanceWorkaround setting, authentication is tried again for up to
	 * one second.
	 */
	private boolean retryAuthentication(int block, byte[] key) throws PcscException
	{
		if (!Configuration.get().getValueBoolean("MifareOperatingDistanceWorkaround"))
		{
			return false;
		}
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start <= 1000)
		{
			if (authenticateKeyA(block, key))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the key data (from the generator or the UID, with parity bits if set) into the data
	 * block and the configured key as key A of its sector. The sector must still open with the
	 * transport key and have the transport access bytes FF 07 80.
	 */
	private void performEmission() throws PcscException
	{
		Tracer.trace("called");
		try
		{
			if (!authenticateKeyA(dataBlock, TRANSPORT_KEY))
			{
				throw new DescribedPcscException("Mifare.Classic.Error.TransportKeyAuthenticationFailed");
			}

			int sectorTrailerBlock = getSectorTrailerBlock(dataBlock);
			byte[] sectorTrailer = readSectorTrailer(sectorTrailerBlock);
			if (sectorTrailer[6] != (byte) 0xFF || sectorTrailer[7] != 0x07 || sectorTrailer[8] != (byte) 0x80)
			{
				throw new DescribedPcscException("Mifare.Classic.Error.NonTransportAccessBytes");
			}

			byte[] data;
			if (idGenMode == MifareIdGenMode.AUTO)
			{
				data = new byte[wiegandMode.getByteCount()];
				if (reader.generateEmissionCodeKey(wiegandMode, data) == 0)
				{
					throw new PcscException("Unable to generate emission code key for type " + wiegandMode.name());
				}
			}
			else
			{
				data = getKeyDataFromUid();
			}
			Tracer.trace("key data = [" + Tools.bytesToHexString(data) + "]");
			if (parity)
			{
				data = Tools.addParityBitsToBytes(data);
			}
			writeData(dataBlock, Arrays.copyOf(data, 16));

			// key A is the start of the trailer; access bytes and key B stay as read
			System.arraycopy(key, 0, sectorTrailer, 0, key.length);
			writeSectorTrailer(sectorTrailerBlock, sectorTrailer);
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.CardEmissionFailed", ex);
		}
	}

	/**
	 * The last block of the sector of block: sectors hold 4 blocks, on a 4K card those above
	 * block 127 hold 16.
	 */
	public int getSectorTrailerBlock(int block)
	{
		return type == MifareClassicCardType.CLASSIC_4K && block > 127 ? block + (15 - block % 16) : block + (3 - block % 4);
	}

	public boolean authenticateKeyA(int block, byte[] key) throws PcscException
	{
		return authenticate(block, key, KEY_TYPE_A);
	}

	public boolean authenticateKeyB(int block, byte[] key) throws PcscException
	{
		return authenticate(block, key, KEY_TYPE_B);
	}

	/**
	 * Loads the 6-byte key into the reader and authenticates the block with it as key A (0x60)
	 * or key B (0x61). False when the card refuses the key (status 63 00).
	 */
	protected boolean authenticate(int block, byte[] key, int keyType) throws PcscException
	{
		Tracer.trace("called. block=" + block + ". keyType=" + Integer.toHexString(keyType));
		try
		{
			ResponseAPDU response = request(new CommandAPDU(0xFF, 0x82, 0x00, 0x00, key));
			if (response.getSW() != 0x9000)
			{
				throw new DescribedPcscException("Mifare.Classic.Error.LoadAuthenticationKeyCommandFailed");
			}
			response = request(new CommandAPDU(0xFF, 0x86, 0x00, 0x00,
					new byte[] { 0x01, 0x00, (byte) block, (byte) keyType, 0x00 }));
			return response.getSW() == 0x9000;
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.AuthenticationFailed", ex);
		}
	}

	public byte[] readData(int block) throws PcscException
	{
		try
		{
			return read(block);
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.ReadDataFailed", ex);
		}
	}

	public byte[] readSectorTrailer(int sectorTrailerBlock) throws PcscException
	{
		try
		{
			return read(sectorTrailerBlock);
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.ReadSectorTrailerFailed", ex);
		}
	}

	public void writeData(int block, byte[] data) throws PcscException
	{
		try
		{
			write(block, data);
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.WriteDataFailed", ex);
		}
	}

	public void writeSectorTrailer(int sectorTrailerBlock, byte[] sectorTrailer) throws PcscException
	{
		try
		{
			write(sectorTrailerBlock, sectorTrailer);
		}
		catch (PcscException ex)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.WriteSectorTrailerFailed", ex);
		}
	}

	private byte[] read(int block) throws PcscException
	{
		ResponseAPDU response = request(new CommandAPDU(0xFF, 0xB0, 0x00, block, 16));
		if (response.getSW() != 0x9000 || response.getData().length != 16)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.ReadBlockCommandFailed");
		}
		return response.getData();
	}

	private void write(int block, byte[] bytes) throws PcscException
	{
		if (bytes.length != 16)
		{
			throw new IllegalArgumentException("a block is 16 bytes, got " + bytes.length);
		}
		ResponseAPDU response = request(new CommandAPDU(0xFF, 0xD6, 0x00, block, bytes));
		if (response.getSW() != 0x9000)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.WriteBlockCommandFailed");
		}
	}

	/**
	 * Reads and checks the "C" parameters; the fields change only when all of them are valid.
	 */
	private void getAndCheckParameters() throws PcscException
	{
		final String qualifier = "C";
		MifareIdGenMode idGenMode = MifareIdGenMode.fromName(readerParams.getString(qualifier, "ID_GEN_MODE"));
		if (idGenMode == null)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.IdGenModeNotSpecified");
		}
		WiegandMode wiegandMode = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));
		if (wiegandMode == null)
		{
			throw new DescribedPcscException("Mifare.Classic.Error.WiegandModeNotSpecified");
		}
		int dataBlock = readerParams.getInt(qualifier, "BLOCK");
		if (!isDataBlock(dataBlock))
		{
			throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
		}
		String keyString = readerParams.getString(qualifier, "KEY");
		if (keyString.length() != 12 || !keyString.matches("[0-9A-Fa-f]+"))
		{
			throw new DescribedPcscException("Mifare.Classic.Error.InvalidKey");
		}
		byte[] key = Tools.hexStringToBytes(keyString);
		// emission with the transport key would leave the card open
		if (Arrays.equals(TRANSPORT_KEY, key))
		{
			throw new DescribedPcscException("Mifare.Classic.Error.TransportKey");
		}
		this.idGenMode = idGenMode;
		this.wiegandMode = wiegandMode;
		this.dataBlock = dataBlock;
		this.key = key;
		this.parity = readerParams.getInt(qualifier, "PARITY") == 1;
	}

	/**
	 * Whether block can hold data on this card: not block 0 (manufacturer data), not a sector
	 * trailer, not beyond the card (MINI 20 blocks, 1K 64, 2K 128, 4K 256).
	 */
	public boolean isDataBlock(int block)
	{
		int blocks = switch (type)
		{
			case MINI -> 20;
			case CLASSIC_1K -> 64;
			case CLASSIC_2K -> 128;
			case CLASSIC_4K -> 256;
		};
		return block >= 1 && block < blocks && getSectorTrailerBlock(block) != block;
	}
}
