/*
 * Reads Wiegand key data from MIFARE Classic cards and formats cards for several schemes, using
 * PC/SC pseudo-APDUs sent through the inherited request method. Every card operation runs in the
 * same order: load a key, authenticate a block with key A or key B, then read or write. Each layer
 * wraps a MifareException in a new one with its own message. getAndCheckParameters loads the
 * block, key, parity and mode settings into fields that getKeyDataFromMemory, performEmission and
 * the Prox and Parsec emissions read afterwards. A failed authentication returns false, while a
 * read or write answered with status 63 00 throws.
 */
package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareDataMode;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.reader.mifare.MifareIdGenMode;
import com.zennenia.tc.reader.mifare.MifareWiegandMode;
import com.zennenia.tc.reader.mifare.Tools;
import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ResponseAPDU;

/**
 * Card handler whose block-numbering rules depend on the card type given at construction; the
 * remaining fields stay unset until getAndCheckParameters runs.
 */
public class MifareClassicCard extends MifareCard
{
	/**
	 * The type sets the valid block ranges and the sector count used by performCleanup: 5 sectors
	 * for MINI, 16 for CLASSIC_1K and 40 for CLASSIC_4K.
	 */
	public static enum MifareClassicCardType { CLASSIC_1K, CLASSIC_4K, MINI }
	private MifareClassicCardType type;
	private int dataBlock;
	private byte[] key;
	private boolean parity;
	private MifareWiegandMode wiegandMode;
	private MifareIdGenMode idGenMode;

	private static final byte[] transportKey = Common.hexStringToBytes("FFFFFFFFFFFF");
	
	public MifareClassicCard(SpnxCardTerminal terminal, SpnxCard card, MifareClassicCardType type)
	{
		super(terminal, card);
		this.type = type;
		DebugTrace.trace("mifare classic card created. type=[" + type.name() + "]");
	}
	
	@Override
	protected MifareDataMode getDataMode()
	{
		// Uses the same "C" parameter qualifier that getAndCheckParameters uses for the other card
		// settings.
		return MifareDataMode.fromName(MifareDbParams.getString("C", "DATA_MODE"));
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws MifareException
	{
		DebugTrace.trace("called");
		
		try
		{
			// Must run first, because dataBlock, key, parity and wiegandMode used below are only
			// set here.
			getAndCheckParameters();
			
			if(!authenticateKeyA(dataBlock, key))
			{
				boolean authenticated = false;
				
				DebugTrace.trace("going to check MifareOperatingDistanceWorkaround flag due to authentication failed");
				if(Configuration.get().getValueBoolean("MifareOperatingDistanceWorkaround"))
				{
					DebugTrace.trace("flag is set. additional authentication attempts required");
					
					// With the workaround flag set, authentication is re-sent in a tight loop with
					// no pause, until it succeeds or more than 1000 ms have passed since the first
					// failure.
					long t = System.currentTimeMillis();
					while(true)
					{
						if(System.currentTimeMillis() - t > 1000)
						{
							DebugTrace.trace("going to end attempts due to timeout");
							break;
						}
						
						authenticated = authenticateKeyA(dataBlock, key);
						if(authenticated)
						{
							DebugTrace.trace("going to end attempts due to authentication succeed");
							break;
						}
					}
				}
				else
					DebugTrace.trace("flag is not set. no additional authentication attempts required");
				
				// When the flag is not set, authenticated is still false here, so one failed
				// attempt leads straight to the emission-mode check.
				if(!authenticated)
				{
					DebugTrace.trace("going to check emission mode due to authentication is unsuccessful");
					
					if(!DesktopReadersManager.get().getMifareCardReader().getEmissionMode())
					{
						DebugTrace.trace("going to throw exception due to emission mode disabled");
						throw new MifareException(Common.getStr("Mifare.Classic.Error.AuthenticationFailed"));
					}
					else
					{
						DebugTrace.trace("going to perform emission due to emission mode enabled");
						// There is no return after emission, so control falls through to readData
						// and the block just written is read back and returned.
						performEmission();
					}
				}
			}
			
			byte[] data = readData(dataBlock);
			DebugTrace.trace("data from card memory = [" + Common.bytesToHexString(data) + "]");
			// With parity on, extraction starts at bit offset 1 to skip a leading parity bit. For
			// a Wiegand mode whose getByteCount is 3, that is 24 bits starting at bit 1; without
			// parity, the same 24 bits start at bit 0.
			if(parity)
			{
				DebugTrace.trace("going to extract first " + (wiegandMode.getByteCount() * 8 + 2) + " bits from data");
				data = Tools.extractBitsFromBytes(data, 1, wiegandMode.getByteCount() * 8);
			}
			else
			{
				DebugTrace.trace("going to extract first " + wiegandMode.getByteCount() * 8 + " bits from data");
				data = Tools.extractBitsFromBytes(data, 0, wiegandMode.getByteCount() * 8);
			}
			DebugTrace.trace("key data = [" + Common.bytesToHexString(data) + "]");
			return data;
		}
		catch(MifareException ex)
		{
			// Any card failure, including those from emission, is rethrown wrapped with this
			// method's message.
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.GetKeyDataFromMemotyFailed"));
		}
	}
	
	/**
	 * Writes new key data to dataBlock and replaces key A of that block's sector, starting from a
	 * card still on the transport key. It needs getAndCheckParameters to have run already.
	 */
	private void performEmission() throws MifareException
	{
		DebugTrace.trace("called");
		
		try
		{
			if(!authenticateKeyA(dataBlock, transportKey))
			{
				throw new MifareException(Common.getStr("Mifare.Classic.Error.TransportKeyAuthenticationFailed"));
			}
			
			// Gives the trailer of dataBlock's sector: the last block of a 16-block sector in the
			// upper 4K area, otherwise the last of a 4-block sector. For example, block 9 gives 9
			// + (3 - 1) = 11, and block 130 on a 4K card gives 130 + (15 - 2) = 143.
			int sectorTrailerBlock = type == MifareClassicCardType.CLASSIC_4K && dataBlock > 127 ? dataBlock + (15 - dataBlock % 16) : dataBlock + (3 - dataBlock % 4);
			byte[] sectorTrailer = readSectorTrailer(sectorTrailerBlock);
			DebugTrace.trace("sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
			// Trailer bytes 6 to 8 must equal FF 07 80, the transport access bytes; any other
			// value makes the method refuse to rewrite the sector.
			if((sectorTrailer[6] != (byte)0xFF) || (sectorTrailer[7] != 0x07) || (sectorTrailer[8] != (byte)0x80))
			{				
				DebugTrace.trace("going to throw exception due to non transport access bytes");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.NonTransportAccessBytes"));
			}
			
			byte[] data = null;
			// In AUTO mode a code key is generated and a byte slice is taken from it: bytes 1 to 3
			// for W26 (3 bytes) and bytes 1 to 4 otherwise (4 bytes). In any other mode the data
			// comes from the card UID.
			if(idGenMode == MifareIdGenMode.AUTO)
			{
				if(wiegandMode == MifareWiegandMode.W26)
					data = Arrays.copyOfRange(PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26), 1, 4);
				else
					data = Arrays.copyOfRange(PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W34), 1, 5);
			}
			else
			{
				data = getKeyDataFromUid();
			}
			
			DebugTrace.trace("key data = [" + Common.bytesToHexString(data) + "]");
			if(parity)
			{
				DebugTrace.trace("going to add parity bits to key data due to parity=true");
				data = Tools.addParityBitsToBytes(data);
			}
			
			// Pads the key data with zeros to a full 16-byte block.
			data = Arrays.copyOf(data, 16);
			writeData(dataBlock, data);
			
			// Only the first key.length trailer bytes, key A, are replaced. The access bytes and
			// key B are kept as they were read.
			for(int i = 0; i < key.length; i++)
				sectorTrailer[i] = key[i];
			
			DebugTrace.trace("sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
			// The trailer is written after the data block, so the data write still runs under the
			// transport-key authentication made above.
			writeSectorTrailer(sectorTrailerBlock, sectorTrailer);
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.CardEmissionFailed"));
		}
	}
	
	/**
	 * Writes Prox initialization data to block 4, in sector 1 with its trailer at block 7, on a
	 * card still on the transport key. It reads no configuration, and MINI cards are rejected.
	 */
	void performProxInitializationCardEmission() throws MifareException
	{
		DebugTrace.trace("called");
		
		try
		{
			if(type == MifareClassicCardType.MINI)
			{
				throw new MifareException(Common.getStr("Mifare.Classic.Error.MiniCardNotSupported"));
			}
			
			// Retry logic is the same as in getKeyDataFromMemory, but here it authenticates block
			// 4 with the transport key and throws if that never succeeds.
			if(!authenticateKeyA(4, transportKey))
			{
				boolean authenticated = false;
				
				DebugTrace.trace("going to check MifareOperatingDistanceWorkaround flag due to authentication failed");
				if(Configuration.get().getValueBoolean("MifareOperatingDistanceWorkaround"))
				{
					DebugTrace.trace("flag is set. additional authentication attempts required");
					
					long t = System.currentTimeMillis();
					while(true)
					{
						if(System.currentTimeMillis() - t > 1000)
						{
							DebugTrace.trace("going to end attempts due to timeout");
							break;
						}
						
						authenticated = authenticateKeyA(4, transportKey);
						if(authenticated)
						{
							DebugTrace.trace("going to end attempts due to authentication succeed");
							break;
						}
					}
				}
				else
					DebugTrace.trace("flag is not set. no additional authentication attempts required");
				
				if(!authenticated)
				{
					DebugTrace.trace("going to throw exception due to authentication is unsuccessful");
					throw new MifareException(Common.getStr("Mifare.Classic.Error.TransportKeyAuthenticationFailed"));
				}
			}
			
			byte[] sectorTrailer = readSectorTrailer(7);
			DebugTrace.trace("sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
			// The sector must still carry the transport access bytes FF 07 80 before it is
			// written.
			if((sectorTrailer[6] != (byte)0xFF) || (sectorTrailer[7] != 0x07) || (sectorTrailer[8] != (byte)0x80))
			{				
				DebugTrace.trace("going to throw exception due to non transport access bytes");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.NonTransportAccessBytes"));
			}
			
			byte[] data = ProxEmissionTask.getInitializationCardData();
			DebugTrace.trace("initialization card data = [" + Common.bytesToHexString(data) + "]");
			
			writeData(4, data);
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.ProxInitializationCardEmissionFailed"));
		}
	}

	/**
	 * Fills blocks 4 to 6 and key A of trailer 7 with Prox programming data derived from the
	 * configured block, key, Wiegand mode and parity.
	 */
	void performProxProgrammingCardEmission() throws MifareException
	{
		DebugTrace.trace("called");
		
		try
		{
			if(type == MifareClassicCardType.MINI)
			{
				throw new MifareException(Common.getStr("Mifare.Classic.Error.MiniCardNotSupported"));
			}
			
			getAndCheckParameters();
			
			if(!authenticateKeyA(4, transportKey))
			{
				boolean authenticated = false;
				
				DebugTrace.trace("going to check MifareOperatingDistanceWorkaround flag due to authentication failed");
				if(Configuration.get().getValueBoolean("MifareOperatingDistanceWorkaround"))
				{
					DebugTrace.trace("flag is set. additional authentication attempts required");
					
					long t = System.currentTimeMillis();
					while(true)
					{
						if(System.currentTimeMillis() - t > 1000)
						{
							DebugTrace.trace("going to end attempts due to timeout");
							break;
						}
						
						authenticated = authenticateKeyA(4, transportKey);
						if(authenticated)
						{
							DebugTrace.trace("going to end attempts due to authentication succeed");
							break;
						}
					}
				}
				else
					DebugTrace.trace("flag is not set. no additional authentication attempts required");
				
				if(!authenticated)
				{
					DebugTrace.trace("going to throw exception due to authentication is unsuccessful");
					throw new MifareException(Common.getStr("Mifare.Classic.Error.TransportKeyAuthenticationFailed"));
				}
			}
			
			byte[] sectorTrailer = readSectorTrailer(7);
			DebugTrace.trace("sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
			if((sectorTrailer[6] != (byte)0xFF) || (sectorTrailer[7] != 0x07) || (sectorTrailer[8] != (byte)0x80))
			{
				DebugTrace.trace("going to throw exception due to non transport access bytes");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.NonTransportAccessBytes"));
			}

			// The returned rows are used as follows: rows 0 to 2 become blocks 4 to 6, and the
			// first 6 bytes of row 3 replace key A in the trailer.
			byte[][] data = ProxEmissionTask.getProgrammingCardData(dataBlock, key, WiegandMode.fromName(wiegandMode.name()), parity);
			
			DebugTrace.trace("going to make sector trailer");
			// modify sector trailer
			for(int i = 0; i < 6; i++)
				sectorTrailer[i] = data[3][i];
			
			// The data blocks are written before trailer 7, whose key A changes, so all writes run
			// under the transport-key authentication.
			DebugTrace.trace("going to write block4 = [" + Common.bytesToHexString(data[0]) + "]");
			writeData(4, data[0]);
			DebugTrace.trace("going to write block5 = [" + Common.bytesToHexString(data[1]) + "]");
			writeData(5, data[1]);
			DebugTrace.trace("going to write block6 = [" + Common.bytesToHexString(data[2]) + "]");
			writeData(6, data[2]);
			DebugTrace.trace("going to write sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
			writeSectorTrailer(7, sectorTrailer);
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.ProxProgrammingCardEmissionFailed"));
		}
	}
	
	/**
	 * Formats sector 1 of a transport-state card: block 4 gets a marker, block 5 gets the
	 * configured key, key B and a sector byte, and trailer 7 gets fixed keys and access bytes.
	 */
	void performParsecEmission() throws MifareException
	{
		DebugTrace.trace("called");
		
		try
		{
			if(type == MifareClassicCardType.MINI)
			{
				throw new MifareException(Common.getStr("Mifare.Classic.Error.MiniCardNotSupported"));
			}
			
			getAndCheckParameters();
			
			// The configured block must open its sector: a multiple of 4 on a 1K card. On a 4K
			// card it must be a multiple of 4 below block 128 and a multiple of 16 from block 128
			// on.
			if(type == MifareClassicCardType.CLASSIC_1K && dataBlock % 4 != 0)
			{
				DebugTrace.trace("going to throw exception due to invalid block number");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.InvalidBlock"));
			}
			
			if(type == MifareClassicCardType.CLASSIC_4K)
			{
				if((dataBlock <= 127 && dataBlock % 4 != 0) ||
					(dataBlock > 127 && dataBlock % 16 != 0))
				{
					DebugTrace.trace("going to throw exception due to invalid block number");
					throw new MifareException(Common.getStr("Mifare.Classic.Error.InvalidBlock"));
				}
			}
			
			// Only sector 1 is written here; dataBlock affects only the sector byte stored in
			// block 5.
			if(!authenticateKeyA(4, transportKey))
			{
				throw new MifareException(Common.getStr("Mifare.Classic.Error.TransportKeyAuthenticationFailed"));
			}
			
			byte[] sectorTrailer = readSectorTrailer(7);
			DebugTrace.trace("sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
			if((sectorTrailer[6] != (byte)0xFF) || (sectorTrailer[7] != 0x07) || (sectorTrailer[8] != (byte)0x80))
			{
				DebugTrace.trace("going to throw exception due to non transport access bytes");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.NonTransportAccessBytes"));
			}

			{
				// modify block4
				
				byte[] keyA = Common.hexStringToBytes("2FF3B9A696EE");
				// keyB goes both into block 5 and into trailer bytes 10 to 15.
				byte[] keyB = Common.hexStringToBytes("C364B78A4EAF");
				
				byte[] block4 = new byte[16];
				// Block 4 stays zero except bytes 10 to 15, which hold the ASCII text MASTER.
				System.arraycopy("MASTER".getBytes(), 0, block4, 10, 6);
				DebugTrace.trace("going to write block4 = [" + Common.bytesToHexString(block4) + "]");
				writeData(4, block4);

				// modify block5
				
				byte[] block5 = new byte[16];
				// Block 5 layout: bytes 0 to 5 hold the configured key, bytes 6 to 11 hold keyB,
				// byte 12 holds the sector, byte 15 holds a checksum, and bytes 13 and 14 stay
				// zero.
				System.arraycopy(key, 0, block5, 0, 6);
				System.arraycopy(keyB, 0, block5, 6, 6);

				int sector = MifarePlusCard.getSector(dataBlock);
				
				// Only the low 8 bits of the value from MifarePlusCard.getSector are stored.
				block5[12] = (byte) sector;
				// The checksum is seeded with A5 and then XORed with bytes 0 to 14. If all those
				// bytes were zero, byte 15 would stay A5.
				block5[15] = (byte) 0xa5;

				for(int i = 0; i < 15; i++)
					block5[15] ^= block5[i];

				DebugTrace.trace("going to write block5 = [" + Common.bytesToHexString(block5) + "]");
				writeData(5, block5);
				// modify block7
				
				System.arraycopy(keyA, 0, sectorTrailer, 0, 6);
				
				// The resulting trailer is keyA, then 78 77 88 69, then keyB. All 16 bytes are
				// set, so nothing from the read trailer survives.
				sectorTrailer[6] = 0x78;
				sectorTrailer[7] = 0x77;
				sectorTrailer[8] = (byte)0x88;
				sectorTrailer[9] = 0x69;
				
				System.arraycopy(keyB, 0, sectorTrailer, 10, 6);
				DebugTrace.trace("going to write sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
				writeSectorTrailer(7, sectorTrailer);
			}
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.ParsecEmissionFailed"));
		}
	}
	
	/**
	 * Writes an SOAA INFO file and DATA file across the bundle's block range, skipping trailers,
	 * and rewrites the trailer of each sector it enters with the new key. On success it sets
	 * bundle.uid to the reversed UID.
	 */
	void performSoaaCardEmission(SoaaEmissionTask.SoaaEmissionTaskBundle bundle) throws MifareException
	{
		DebugTrace.trace("called. bundle=[" + bundle.toString() + "]");
		
		try
		{
			if(type == MifareClassicCardType.MINI)
			{
				throw new MifareException(Common.getStr("Mifare.Classic.Error.MiniCardNotSupported"));
			}
			

			int firstBlock = bundle.firstBlock;
			int lastBlock = bundle.lastBlock;
			String key = bundle.key;
			String siteId = bundle.siteId;
			String validity = bundle.validity;
			List<String> keyHistory = bundle.keyHistory;
			List<Integer> lockIds = bundle.lockIds;
			byte[] uid = Common.hexStringToBytes(bundle.uid);
			
			DebugTrace.trace("going to check SOAA parameters");
			
			// The INFO file is a fixed 32 bytes. The DATA file is an 18-byte header plus 3 bytes
			// per lock; for 2 locks that gives 18 + 6 = 24 bytes, so 56 bytes in all.
			int infoFileSizeInBytes = 32;
			int dataFileSizeInBytes = 18 + 3 * lockIds.size();
			
			// Each end of the range must lie inside the card and must not be a trailer, meaning
			// every 4th block below 128 and every 16th block from 128 on.
			if(firstBlock < 1 ||
				(type == MifareClassicCardType.CLASSIC_1K && firstBlock > 63) ||
				(type == MifareClassicCardType.CLASSIC_4K && firstBlock > 255) ||
				(firstBlock < 128 && firstBlock % 4 == 3) ||
				(firstBlock >= 128 && firstBlock % 16 == 15))
			{
				DebugTrace.trace("going to throw exception due to invalid first block");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.WrongSoaaBlockRange"));
			}
			
			if(lastBlock < 1 ||
				(type == MifareClassicCardType.CLASSIC_1K && lastBlock > 63) ||
				(type == MifareClassicCardType.CLASSIC_4K && lastBlock > 255) ||
				(lastBlock < 128 && lastBlock % 4 == 3) ||
				(lastBlock >= 128 && lastBlock % 16 == 15))
			{
				DebugTrace.trace("going to throw exception due to invalid last block");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.WrongSoaaBlockRange"));
			}
			
			// Counts only the writable blocks in the range. For example, blocks 1 to 6 give 1, 2,
			// 4, 5 and 6, which is 5 blocks or 80 bytes.
			int blockCount = 0;
			for(int b = firstBlock; b <= lastBlock; b++)
			{
				if((b < 128 && b % 4 == 3) ||
					(b >= 128 && b % 16 == 15))
					continue;
				
				blockCount++;
			}
			
			// The range must hold both files together. With the 2-lock example, 80 bytes is at
			// least 56, so the check passes.
			if(blockCount * 16 < infoFileSizeInBytes + dataFileSizeInBytes)
			{
				DebugTrace.trace("going to throw exception due to invalid block range");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.WrongSoaaBlockRange"));
			}
			
			// The new key must be 12 hex digits and must differ from the transport key's hex
			// string.
			if(key.length() != 12 || !key.matches("[0-9A-Fa-f]+") || Common.bytesToHexString(transportKey).equals(key))
			{
				DebugTrace.trace("going to throw exception due to invalid key");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.WrongSoaaKey"));
			}
			
			// The site ID must be 4 hex digits and must not be 0000.
			if(siteId.length() != 4 || !siteId.matches("[0-9A-Fa-f]+") || "0000".equals(siteId))
			{
				DebugTrace.trace("going to throw exception due to invalid key");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.WrongSoaaSiteId"));
			}
			
			// Each lock ID has to fit the 2 bytes it gets in the DATA file, so it must be in the
			// range 1 to FFFF.
			for(Integer lockId : lockIds)
				if(lockId <= 0 || lockId > 0xffff)
				{
					DebugTrace.trace("going to throw exception due to invalid lock ID = " + lockId);
					throw new MifareException(Common.getStr("Mifare.Classic.Error.WrongSoaaLockId", lockId));
				}
			
			DebugTrace.trace("going to build list of authentication keys");
			// The list runs transport key, then history, then the new key last, so the loop below
			// tries the new key first and the transport key last.
			List<String> keys = new ArrayList<String>();
			keys.add(Common.bytesToHexString(transportKey));
			keys.addAll(keyHistory);
			keys.add(key);
			DebugTrace.trace(" number of authentication keys = " + keys.size());

			DebugTrace.trace("going to obtain DATA file start block and size in blocks");
			int i = firstBlock;
			// Finds the first DATA file block. It skips the two blocks that hold the 32-byte INFO
			// file, and any trailer blocks along the way. For example, firstBlock 2 puts the INFO
			// file in blocks 2 and 4, steps over trailer 3 and stops at 5.
			for(int n = 0; n < 2; i++)
				if(!MifarePlusCard.isSectorTrailer(i))
					n++;
			// Skips any trailer that follows the second INFO block, so the DATA file starts on a
			// writable block.
			while(MifarePlusCard.isSectorTrailer(i))
				i++;
			
			int dataFileStartBlock = i;
			// Rounds up to whole blocks; 24 bytes gives 1 + 1 = 2 blocks.
			int dataFileSizeInBlocks = dataFileSizeInBytes / 16 + (dataFileSizeInBytes % 16 == 0 ? 0 : 1);
			DebugTrace.trace("dataFileStartBlock=" + dataFileStartBlock + ". dataFileSizeInBlocks=" + dataFileSizeInBlocks);
			
			byte[] dataForCrc = null;
			
			DebugTrace.trace("going to build SOAA INFO file");
			byte[] infoFileData = new byte[infoFileSizeInBytes];
			
			// INFO layout: byte 0 is 1, bytes 6 to 12 end with the UID, byte 15 holds the DATA
			// start block, byte 16 holds its size in blocks, and bytes 30 and 31 hold the CRC. All
			// other bytes stay zero.
			infoFileData[0] = 1;
			infoFileData[1] = 0;
			infoFileData[2] = 0;
			// The UID is right-aligned to end at byte 12: a 4-byte UID fills bytes 9 to 12, and a
			// 7-byte UID fills bytes 6 to 12.
			System.arraycopy(uid, 0, infoFileData, 13 - uid.length, uid.length);
			infoFileData[13] = 0;
			infoFileData[14] = 0;
			infoFileData[15] = (byte) dataFileStartBlock;
			infoFileData[16] = (byte) dataFileSizeInBlocks;
			infoFileData[17] = 0;
			infoFileData[18] = 0;
			
			// The CRC covers INFO bytes 0 to 29 followed by the first 4 UID bytes (34 bytes in
			// total), so the UID must have at least 4 bytes.
			dataForCrc = new byte[infoFileSizeInBytes + 2];
			System.arraycopy(infoFileData, 0, dataForCrc, 0, infoFileSizeInBytes - 2);
			System.arraycopy(uid, 0, dataForCrc, infoFileSizeInBytes - 2, 4);
			byte[] crc = Tools.crc16(dataForCrc);
			infoFileData[30] = crc[0];
			infoFileData[31] = crc[1];
			
			DebugTrace.trace("SOAA INFO file data = [" + Common.bytesToHexString(infoFileData) + "]");
			
			DebugTrace.trace("going to build SOAA DATA file");
			byte[] dataFileData = new byte[dataFileSizeInBytes];

			// DATA header: bytes 0 to 5 hold validity, which must decode to at least 6 bytes;
			// bytes 6 and 7 hold the site ID; byte 10 holds the lock count; bytes 16 and 17 hold a
			// CRC over bytes 0 to 15.
			System.arraycopy(Common.hexStringToBytes(validity), 0, dataFileData, 0, 6);
			System.arraycopy(Common.hexStringToBytes(siteId), 0, dataFileData, 6, 2);
			dataFileData[8] = 0;
			dataFileData[9] = 0;
			dataFileData[10] = (byte)lockIds.size();
			dataFileData[11] = 0;
			dataFileData[12] = 0;
			dataFileData[13] = 0;
			dataFileData[14] = 0;
			dataFileData[15] = 0;
			
			dataForCrc = new byte[16];
			System.arraycopy(dataFileData, 0, dataForCrc, 0, 16);
			crc = Tools.crc16(dataForCrc);
			dataFileData[16] = crc[0];
			dataFileData[17] = crc[1];
			
			for(int j = 0; j < lockIds.size(); j++)
			{
				// Each lock takes 3 bytes starting at byte 18: two big-endian ID bytes, then 8.
				// For example, lock 1234 hex at j = 0 gives bytes 18 to 20 = 12 34 08.
				System.arraycopy(Common.hexStringToBytes(String.format("%04X", lockIds.get(j)).toUpperCase()), 0, dataFileData, 18 + 3 * j, 2);
				dataFileData[18 + 3 * (j + 1) - 1] = 8;
			}
			
			DebugTrace.trace("SOAA DATA file data = [" + Common.bytesToHexString(dataFileData) + "]");
			
			DebugTrace.trace("going to build data to write");
			// INFO comes first, then DATA, as one stream written 16 bytes per block.
			byte[] dataToWrite = new byte[infoFileSizeInBytes + dataFileSizeInBytes];
			System.arraycopy(infoFileData, 0, dataToWrite, 0, infoFileSizeInBytes);
			System.arraycopy(dataFileData, 0, dataToWrite, infoFileSizeInBytes, dataFileSizeInBytes);
			DebugTrace.trace("data to write = [" + Common.bytesToHexString(dataToWrite) + "]");
			
			int block = firstBlock;
			int offset = 0;
			DebugTrace.trace("going to write data to card");
			while(true)
			{
				// Walks the blocks from firstBlock until it reaches the first trailer after all
				// data is written, authenticating on entry to each sector before the block is
				// touched.
				DebugTrace.trace("block=" + block + ". offset=" + offset);
				
				// going to perform authentication if necessary
				if(block == firstBlock || block % 4 == 0)
				{
					DebugTrace.trace("going to perform authentication due to start of new sector reached");
					
					boolean authenticated = false;

					// Keys are tried from newest to oldest, so a sector already formatted with the
					// new key or a past key opens before the transport key is tried.
					for(int j = keys.size() - 1; j >= 0; j--)
					{
						String k = keys.get(j);
						DebugTrace.trace("going to try key #" + j);
						
						// The transport key is tried as key A; all other keys are tried as key B,
						// since the trailers written below set key B to the new key.
						if(Arrays.equals(transportKey, Common.hexStringToBytes(k)))
							authenticated = authenticateKeyA(block, Common.hexStringToBytes(k));
						else
							authenticated = authenticateKeyB(block, Common.hexStringToBytes(k));
						
						if(authenticated)
						{
							DebugTrace.trace("successfully authenticated now");
							break;
						}
					}
					
					if(!authenticated)
					{
						DebugTrace.trace("going to throw exception due to not authenticated");
						throw new MifareException(Common.getStr("Mifare.Classic.Error.SoaaAuthenticationFailed"));
					}
				}
				
				// check if sector trailer and write it
				if(MifarePlusCard.isSectorTrailer(block))
				{
					DebugTrace.trace("going to write sector trailer due to sector trailer block");

					// Key A and key B both become the new key and bytes 6 to 8 are fixed; byte 9
					// keeps the value read from the card.
					byte[] keyBytes = Common.hexStringToBytes(key);
					byte[] trailer = readSectorTrailer(block);
					DebugTrace.trace("sector trailer before = [" + Common.bytesToHexString(trailer) + "]");
					
					// modify sector trailer
					System.arraycopy(keyBytes, 0, trailer, 0, 6);
					trailer[6] = 0x78;
					trailer[7] = 0x77;
					trailer[8] = (byte)0x88;
					System.arraycopy(keyBytes, 0, trailer, 10, 6);
					
					writeSectorTrailer(block, trailer);
					DebugTrace.trace("sector trailer after = [" + Common.bytesToHexString(trailer) + "]");
					
					// The method ends only at a trailer once all data has been written, so the
					// last sector used always gets its trailer rewritten.
					if(offset >= dataToWrite.length)
					{
						DebugTrace.trace("going to break due to all data written");
						bundle.uid = Common.bytesToHexString(Tools.reverseBytes(uid));
						return;
					}
				}
				// else going to write data
				else
				{
					// Once all data has been written, the remaining data blocks up to the next
					// trailer are left as they are.
					if(offset < dataToWrite.length)
					{
						DebugTrace.trace("going to write data due to data block");
						// The last chunk may run past the end of dataToWrite; copyOfRange pads it
						// with zeros. With 56 bytes, offset 48 gives 8 data bytes plus 8 zero
						// bytes.
						byte[] data = Arrays.copyOfRange(dataToWrite, offset, offset + 16);
						DebugTrace.trace("data=[" + Common.bytesToHexString(data) + "]");
						writeData(block, data);
						offset += 16;
					}
				}
				
				block++;
			}
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.SoaaCardEmissionFailed"));
		}
	}
	
	/**
	 * Returns a sector to its transport state: data blocks zeroed, transport keys and access
	 * bytes in the trailer. The sector (decimal) must open with the key (12 hex digits) as key A.
	 */
	public void performCleanup(String sector, String key) throws MifareException
	{
		DebugTrace.trace("called. sector=[" + sector + "]");
		// Sector counts by type: 5 for MINI, 16 for CLASSIC_1K, 40 for anything else.
		int sectorCount = type == MifareClassicCardType.MINI ? 5 : type == MifareClassicCardType.CLASSIC_1K ? 16 : 40;
		int sectorNumber;
		try
		{
			// Text that is not a number becomes -1, so it fails the range check with the same
			// error as an out-of-range sector.
			sectorNumber = Integer.parseInt(sector);
		}
		catch(NumberFormatException ex)
		{
			sectorNumber = -1;
		}
		if(sectorNumber < 0 || sectorNumber >= sectorCount)
			throw new MifareException(Common.getStr("Mifare.Classic.Cleanup.Error.InvalidSector"));
		if(key.length() != 12 || !key.matches("[0-9A-Fa-f]+"))
			throw new MifareException(Common.getStr("Mifare.Classic.Cleanup.Error.InvalidKey"));
		
		// Sectors below 32 have 4 blocks and later ones have 16. For example, sector 5 spans
		// blocks 20 to 23, and sector 33 starts at 128 + 16 = 144 with its trailer at 159.
		int firstBlock = sectorNumber < 32 ? 4 * sectorNumber : 128 + 16 * (sectorNumber - 32);
		int trailerBlock = sectorNumber < 32 ? firstBlock + 3 : firstBlock + 15;
		if(!authenticateKeyA(firstBlock, Common.hexStringToBytes(key)))
			throw new MifareException(Common.getStr("Mifare.Classic.Cleanup.Error.AuthenticationFailed"));
		// block 0 holds the manufacturer data and cannot be written
		for(int block = Math.max(firstBlock, 1); block < trailerBlock; block++)
			writeData(block, new byte[16]);
		writeSectorTrailer(trailerBlock, Common.hexStringToBytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF"));
	}
	
	@Override
	public void createSpnxReaderMfMasterCard() throws MifareException
	{
		// Always throws; this card type offers no master-card creation.
		throw new MifareException("not supported yet");
	}
	
	/**
	 * Authenticates with key type 60, the value used for key A.
	 */
	private boolean authenticateKeyA(int block, byte[] key) throws MifareException
	{
		DebugTrace.trace("called. block=" + block);
		
		return authenticate(block, key, 0x60);
	}
	
	/**
	 * Authenticates with key type 61, the value used for key B.
	 */
	private boolean authenticateKeyB(int block, byte[] key) throws MifareException
	{
		DebugTrace.trace("called. block=" + block);
		
		return authenticate(block, key, 0x61);
	}
	
	/**
	 * Loads the key into the reader, then authenticates the block. A status of 63 00 on the load
	 * throws; the same status on the authentication returns false; any other status counts as
	 * success.
	 */
	private boolean authenticate(int block, byte[] key, int keyType) throws MifareException
	{
		DebugTrace.trace("called. block=" + block + ". keyType=" + keyType);
		
		try
		{
			DebugTrace.trace("going to send LoadAuthenticationKey APDU");
			
			// The key goes into reader key slot 0, the slot the authentication command below
			// refers to.
			ResponseAPDU response = request(createLoadAuthenticationKeyApdu(key));
			
			// if >>> SW1 = 0x63 && SW2 == 0x00 then failed
			if(response.getSW1() == 0x63 && response.getSW2() == 0x00)
			{
				DebugTrace.trace("going to throw exception due to LoadAuthenticationKey command failed");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.LoadAuthenticationKeyCommandFailed"));
			}
			
			DebugTrace.trace("going to send Authentication APDU. block=" + block + ".  keyType=" + keyType);
			
			response = request(createAythenticationApdu(block, keyType));
			
			// if >>> SW1 = 0x63 && SW2 == 0x00 then failed
			if(response.getSW1() == 0x63 && response.getSW2() == 0x00)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.AuthenticationFailed"));
		}
	}
	
	/**
	 * readData and readSectorTrailer both call read and differ only in the message they wrap
	 * around a failure.
	 */
	private byte[] readData(int dataBlock) throws MifareException
	{
		DebugTrace.trace("called. data block = " + dataBlock);
		
		try
		{
			return read(dataBlock);
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.ReadDataFailed"));
		}
	}
	
	private byte[] readSectorTrailer(int sectorTrailerBlock) throws MifareException
	{
		DebugTrace.trace("called. sector trailer block = " + sectorTrailerBlock);
		
		try
		{
			return read(sectorTrailerBlock);
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.ReadSectorTrailerFailed"));
		}
	}
	
	/**
	 * Reads 16 bytes of one block; only status 63 00 counts as failure.
	 */
	private byte[] read(int block) throws MifareException
	{
		DebugTrace.trace("called. block=" + block);
		
		try
		{
			DebugTrace.trace("going to send ReadBlock APDU. block=" + block);
			
			ResponseAPDU response = request(createReadBlockApdu(block));
			// if >>> SW1 = 0x63 && SW2 == 0x00 then failed
			if(response.getSW1() == 0x63 && response.getSW2() == 0x00)
			{
				DebugTrace.trace("going to throw exception due to ReadBlock command failed");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.ReadBlockCommandFailed"));
			}
			
			// getData returns the response body without the two status bytes.
			return response.getData();
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.ReadFailed"));
		}
	}
	
	/**
	 * writeData and writeSectorTrailer both call write and differ only in the message they wrap
	 * around a failure.
	 */
	private void writeData(int dataBlock, byte[] data) throws MifareException
	{
		DebugTrace.trace("called. data block = " + dataBlock + ". data=[" + Common.bytesToHexString(data) + "]");
		
		try
		{
			write(dataBlock, data);
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.WriteDataFailed"));
		}
	}
	
	private void writeSectorTrailer(int sectorTrailerBlock, byte[] sectorTrailer) throws MifareException
	{
		DebugTrace.trace("called. sector trailer block = " + sectorTrailerBlock + ". sector trailer = [" + Common.bytesToHexString(sectorTrailer) + "]");
		
		try
		{
			write(sectorTrailerBlock, sectorTrailer);
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.WriteSectorTrailerFailed"));
		}
	}

	/**
	 * Sends one block write; only status 63 00 counts as failure.
	 */
	private void write(int block, byte[] bytes) throws MifareException
	{
		DebugTrace.trace("called. block=" + block + ". bytes=[" + Common.bytesToHexString(bytes) + "]");
		
		try
		{			
			DebugTrace.trace("going to send WriteBlock APDU. block=" + block + ". bytes=[" + Common.bytesToHexString(bytes) + "]");
			
			ResponseAPDU response = request(createWriteBlockApdu(block, bytes));
			// if >>> SW1 = 0x63 && SW2 == 0x00 then failed
			if(response.getSW1() == 0x63 && response.getSW2() == 0x00)
			{
				DebugTrace.trace("going to throw exception due to WriteBlock command failed");
				throw new MifareException(Common.getStr("Mifare.Classic.Error.WriteBlockCommandFailed"));
			}
		}
		catch(MifareException ex)
		{
			throw new MifareException(ex, Common.getStr("Mifare.Classic.Error.WriteFailed"));
		}
	}
	
	private javax.smartcardio.CommandAPDU createLoadAuthenticationKeyApdu(byte[] key)
	{
		// Builds the PC/SC load-keys command FF 82 with P1 and P2 set to 0 (key slot 0) and Lc
		// fixed at 6, followed by the key bytes.
		ByteBuffer buffer = ByteBuffer.allocate(5 + key.length);
		
		buffer.put((byte)0xFF);
		buffer.put((byte)0x82);
		buffer.put((byte)0x00);
		buffer.put((byte)0x00);
		buffer.put((byte)0x06);
		buffer.put(key);

		buffer.rewind();
		return new javax.smartcardio.CommandAPDU(buffer);
	}

	private javax.smartcardio.CommandAPDU createAythenticationApdu(int block, int keyType)
	{
		// Builds the PC/SC general authenticate command FF 86 with a 5-byte body: version 01,
		// block high byte 0, block low byte, key type, and key slot 0. Because of the byte cast,
		// blocks above 255 cannot be addressed.
		byte[] apdu = new byte[]{ (byte)0xFF, (byte)0x86, (byte)0x00, (byte)0x00, (byte)0x05, (byte)0x01, (byte)0x00,	(byte) block, (byte) keyType, (byte)0x00};
		return new javax.smartcardio.CommandAPDU(apdu);
	}
	
	private javax.smartcardio.CommandAPDU createReadBlockApdu(int block)
	{
		// Builds the PC/SC read binary command FF B0 with the block in P2 and Le of 10 hex, asking
		// for 16 bytes.
		byte[] apdu = new byte[] { (byte)0xFF, (byte)0xB0, (byte)0x00, (byte) block, (byte)0x10};
		return new javax.smartcardio.CommandAPDU(apdu);
	}

	private javax.smartcardio.CommandAPDU createWriteBlockApdu(int block, byte[] bytes)
	{
		// Builds the PC/SC update binary command FF D6 with the block in P2 and Lc equal to the
		// data length.
		ByteBuffer buffer = ByteBuffer.allocate(5 + bytes.length);
		
		buffer.put((byte)0xFF);
		buffer.put((byte)0xD6);
		buffer.put((byte)0x00);
		buffer.put((byte)block);
		buffer.put((byte)bytes.length);
		buffer.put(bytes);

		buffer.rewind();
		return new javax.smartcardio.CommandAPDU(buffer);
	}
	
	/**
	 * Loads and validates the card settings under the "C" qualifier, plus the Wiegand mode from
	 * Globals. It throws on the first invalid value.
	 */
	private void getAndCheckParameters() throws MifareException
	{
		String qualifier = "C";
		MifareIdGenMode idGenMode = MifareIdGenMode.fromName(MifareDbParams.getString(qualifier, "ID_GEN_MODE"));
		if(idGenMode == null)
			throw new MifareException(Common.getStr("Mifare.Classic.Error.IdGenModeNotSpecified"));
		
		MifareWiegandMode wiegandMode = MifareWiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
		if(wiegandMode == null)
			throw new MifareException(Common.getStr("Mifare.Classic.Error.WiegandModeNotSpecified"));
		
		int dataBlock = MifareDbParams.getInt(qualifier, "BLOCK");
		DebugTrace.trace("block=" + dataBlock);
		
		// Valid data blocks exclude trailers and start at block 1: 1 to 63 on 1K, 1 to 255 on 4K,
		// and 1 to 19 on MINI.
		if(type == MifareClassicCardType.CLASSIC_1K && (dataBlock < 1 || dataBlock > 63 || dataBlock % 4 == 3))
			throw new MifareException(Common.getStr("Mifare.Classic.Error.InvalidBlock"));
		
		if(type == MifareClassicCardType.CLASSIC_4K && (
				(dataBlock < 1 || dataBlock > 255) ||
				(dataBlock <= 127 && dataBlock % 4 == 3) ||
				(dataBlock > 127 && dataBlock % 16 == 15)
		))
			 throw new MifareException(Common.getStr("Mifare.Classic.Error.InvalidBlock"));
		
		if(type == MifareClassicCardType.MINI && (dataBlock < 1 || dataBlock > 19 || dataBlock % 4 == 3))
			throw new MifareException(Common.getStr("Mifare.Classic.Error.InvalidBlock"));

		String keyString = MifareDbParams.getString(qualifier, "KEY");	
		if(keyString.length() != 12 || !keyString.matches("[0-9A-Fa-f]+"))
			throw new MifareException(Common.getStr("Mifare.Classic.Error.InvalidKey"));
		
		// The configured key must not be the transport key, since emission tells the two apart by
		// which one authenticates.
		if(Common.bytesToHexString(transportKey).equals(keyString))
			throw new MifareException(Common.getStr("Mifare.Classic.Error.TransportKey"));
		
		// Parity is on only when PARITY is exactly 1; any other value turns it off.
		boolean parity = MifareDbParams.getInt(qualifier, "PARITY") == 1;
		
		DebugTrace.trace("dataBlock=" + dataBlock + ". parity=" + parity + ". idGenMode=[" + idGenMode.name() + "]. wiegandMode=[" + wiegandMode.name() + "]");
		
		// Fields are assigned only after every check passes, so a failed check leaves the previous
		// values in place.
		this.dataBlock = dataBlock;
		this.key = Common.hexStringToBytes(keyString);
		this.parity = parity;
		this.idGenMode = idGenMode;
		this.wiegandMode = wiegandMode;
	}
}
