/*
 * Emits a SOAA layout onto a Mifare Classic card. executeImpl rejects other card types, asks the
 * collision checker about the UID and stores the UID hex in the shared bundle.
 * performSoaaCardEmission then validates the bundle, builds a 32-byte INFO file and a DATA file,
 * each carrying a CRC16, and writes both block by block from firstBlock. Along the way it
 * authenticates at each sector start and rewrites every sector trailer it passes with the new key.
 * The checker must be set before execution, and on success the bundle's uid is replaced with its
 * byte-reversed hex.
 */
package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard.MifareClassicCardType;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Task for emission of Mifare Classic SOAA card.
 * 
 */
public class SoaaEmissionTask extends PcscCardReaderTask {
	//---------------------------------------------------------------------------------------------------------------------------------------------
	// Internal interfaces, Internal classes	
			
	/**
	 * Represents whole data of single Mifare Classic SOAA emission task.
	 *
	 */
	public static class SoaaEmissionTaskBundle {
		/**
		 * First data block of SOAA range.
		 */
		public int firstBlock;
		
		/**
		 * Last data block of SOAA range.
		 */
		public int lastBlock;
		
		/**
		 * Key.
		 */
		public String key;
		
		/**
		 * Site ID.
		 */
		public String siteId;
		
		/**
		 * Validity.
		 */
		public String validity;
		
		/**
		 * Key history.
		 */
		public List<String> keyHistory;
		
		/**
		 * Lock IDs.
		 */
		public List<Integer> lockIds;
		
		/**
		 * UID.
		 */
		public String uid;
		
		/**
		 * Returns String representation of whole bundle data, with keys masked.
		 */
		@Override
		public String toString() {
			// Needs lockIds to be non-null; the constructor calls this, so a bundle without
			// lockIds fails at construction.
			return "firstBlock=" + firstBlock + ". lastBlock=" + lastBlock + ". key=[***]. siteId=[" + siteId + "]. validity=[" + validity + "]. keyHistory=[***]. lockIds=" + lockIds.toString() + ". uid=[" + uid + "]";
		}
	}
	
	/**
	 * Interface used to check for UID collision.
	 *
	 */
	public interface SoaaEmissionTaskUidCollisionChecker {
		/**
		 * Checks for UID collision.
		 * 
		 * @param	uid
		 * 			UID.
		 * 			
		 * @return	True if UID collision exists, otherwise false.
		 */
		boolean isUidCollisionExist(byte [] uid);
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------------
	// Members
	
	/**
	 * Whole data of single Mifare Classic SOAA emission task.
	 */
	private SoaaEmissionTaskBundle bundle;	
	
	/**
	 * Interface used to check for UID collision.
	 */
	private SoaaEmissionTaskUidCollisionChecker checker;
	
	//---------------------------------------------------------------------------------------------------------------------------------------------
	// Public interface		
	
	/**
	 * Constructs a new Mifare Classic SOAA emission task object.
	 * 
	 * @param	bundle
	 * 			Whole data of single Mifare Classic SOAA emission task.
	 */
	public SoaaEmissionTask(SoaaEmissionTaskBundle bundle) {
		DebugTrace.trace("called. bundle=[" + bundle.toString() + "]");
		
		// The reference is kept, so the uid written later during execution is visible in the
		// caller's bundle object.
		this.bundle = bundle;
	}		
	
	/**
	 * Sets UID collision checker.
	 * 
	 * @param	checker
	 * 			UID collision checker.
	 */
	public void setUidCollisionChecker(SoaaEmissionTaskUidCollisionChecker checker) {
		// Must be called before the task executes, because executeImpl calls the checker directly.
		this.checker = checker;
	}

	@Override
	protected void executeImpl(PcscCard card) throws PcscException {
		DebugTrace.trace("called. card=[" + card + "]");
		
		if(!(card instanceof MifareClassicCard)) {
			DebugTrace.trace("non classic card");
			
			throw new PcscException(Common.getStr("Mifare.SoaaEmission.Error.NotClassicCard"));
		}
				
		byte [] uid = card.getUid();		
		DebugTrace.trace("UID=[" + Tools.bytesToHexString(uid) + "]");
		
		// The checker receives the UID in reversed byte order, the same order stored into
		// bundle.uid after a successful emission.
		if(checker.isUidCollisionExist(Tools.reverseBytes(uid))) {
			DebugTrace.trace("UID collision exists");
						
			throw new PcscException(Common.getStr("Mifare.SoaaEmission.Error.UidCollision"));
		}
		
		// Stored in card byte order; performSoaaCardEmission parses it back into bytes for the
		// INFO file and its CRC.
		this.bundle.uid = Tools.bytesToHexString(uid);
		
		performSoaaCardEmission((MifareClassicCard)card);
	}	
	
	/**
	 * True means require treat MFPlus SL1 card as MFC card, in the case when PCSC reader can distinguish these two types of cards.
	 */
	@Override
	public boolean treatMfPlusSl1AsOther() {		
		return true;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------------
	// Private implementation	
	
	private void performSoaaCardEmission(MifareClassicCard card) throws PcscException {		
		Tracer.trace("called. bundle=[" + bundle.toString() + "]");			
				
		try {			
			MifareClassicCardType type = card.getType();	
			
			// Mini card is not supported
			if(type == MifareClassicCardType.MINI) {
				throw new DescribedPcscException("Mifare.Classic.Error.MiniCardNotSupported");
			}
			
			// Get data from bundle
			int firstBlock = bundle.firstBlock;
			// key, siteId, validity, keyHistory and lockIds must be non-null; a
			// NullPointerException is not a PcscException, so the catch below does not wrap it.
			int lastBlock = bundle.lastBlock;
			String key = bundle.key;
			String siteId = bundle.siteId;
			String validity = bundle.validity;
			List<String> keyHistory = bundle.keyHistory;
			List<Integer> lockIds = bundle.lockIds;
			byte [] uid = Tools.hexStringToBytes(bundle.uid);
			
			// Blocks below 128 form 4-block sectors whose trailer satisfies block % 4 == 3; from
			// 128 up, sectors have 16 blocks with the trailer at block % 16 == 15. Both range ends
			// must be non-trailer blocks from 1 up to 63, 127 or 255 for 1K, 2K or 4K. A reversed
			// range counts zero blocks and fails the size test.
			Tracer.trace("going to check SOAA parameters");
			
			// SOAA INFO file size
			// It is constant and is equal to 32
			int infoFileSizeInBytes = 32;
			
			// SOAA DATA file size			
			// It is equal to (18 + 3 * lockIds.size())
			int dataFileSizeInBytes = 18 + 3 * lockIds.size();
			
			// Check first block
			if(firstBlock < 1 ||
			   (type == MifareClassicCardType.CLASSIC_1K && firstBlock > 63) ||
			   (type == MifareClassicCardType.CLASSIC_2K && firstBlock > 127) ||
			   (type == MifareClassicCardType.CLASSIC_4K && firstBlock > 255) ||
			   (firstBlock < 128 && firstBlock % 4 == 3) ||
			   (firstBlock >= 128 && firstBlock % 16 == 15)) {
				Tracer.trace("going to throw exception due to invalid first block");				
				
				throw new DescribedPcscException("Mifare.Classic.Error.WrongSoaaBlockRange");
			}
			
			// Check last block
			if(lastBlock < 1 ||
			   (type == MifareClassicCardType.CLASSIC_1K && lastBlock > 63) ||
			   (type == MifareClassicCardType.CLASSIC_2K && lastBlock > 127) ||
			   (type == MifareClassicCardType.CLASSIC_4K && lastBlock > 255) ||
			   (lastBlock < 128 && lastBlock % 4 == 3) ||
			   (lastBlock >= 128 && lastBlock % 16 == 15)) {
				Tracer.trace("going to throw exception due to invalid last block");				
				
				throw new DescribedPcscException("Mifare.Classic.Error.WrongSoaaBlockRange");				
			}
			
			// Check block range for SOAA file sizes
			int blockCount = 0;			
			// Counts only non-trailer blocks; for 4..10 that is 4, 5, 6, 8, 9 and 10, which is 6
			// blocks or 96 bytes, enough for 32 + 24 = 56.
			for(int i = firstBlock; i <= lastBlock; i++) {				
				if(!((i < 128 && i % 4 == 3) || (i >= 128 && i % 16 == 15))) {
					++blockCount;
				}
			}			
			if(blockCount * 16 < infoFileSizeInBytes + dataFileSizeInBytes) {
				Tracer.trace("going to throw exception due to invalid block range");				
				
				throw new DescribedPcscException("Mifare.Classic.Error.WrongSoaaBlockRange");
			}			
			
			// Check key
			if(key.length() != 12 || !key.matches("[0-9A-Fa-f]+") || Tools.bytesToHexString(MifareClassicCard.TRANSPORT_KEY).equals(key)) {
				Tracer.trace("going to throw exception due to invalid key");				
				
				throw new DescribedPcscException("Mifare.Classic.Error.WrongSoaaKey");
			}

			// Check Site ID
			if(siteId.length() != 4 || !siteId.matches("[0-9A-Fa-f]+") || "0000".equals(siteId)) {
				Tracer.trace("going to throw exception due to invalid site ID");				
				
				throw new DescribedPcscException("Mifare.Classic.Error.WrongSoaaSiteId");
			}
			
			// Check lock IDs
			for(int lockId : lockIds) {
				// Each ID is later written as two bytes, so it must fit 1..65535.
				if(lockId <= 0 || lockId > 65535) {
					Tracer.trace("going to throw exception due to invalid lock ID = " + lockId);
					
					throw new WrongSoaaLockId(lockId);
				}
			}			
			
			Tracer.trace("going to build list of authentication keys");
			
			// Build list of keys to authenticate with
			List<String> keys = new ArrayList<String>();
			
			// Order matters: the authentication loop walks this list from the end, trying the new
			// key first, then the history from last to first, and the transport key last.
			keys.add(Tools.bytesToHexString(MifareClassicCard.TRANSPORT_KEY));
			
			keys.addAll(keyHistory);
			
			keys.add(key);
			
			Tracer.trace(" number of authentication keys = " + keys.size());
			
			Tracer.trace("going to obtain DATA file start block and size in blocks");			
			
			// Calculate DATA file start block
			int dataFileStartBlock = firstBlock;
			int infoBlockCount = 0;
			// The trailer test comes first in the condition, so infoBlockCount only advances on
			// data blocks; the two INFO blocks are skipped along with any trailers. From 4 the
			// result is 6 (4 and 5 skipped); from 6 it is 9 (6 counted, 7 a trailer, 8 counted).
			while(true) {
				boolean stop = true;
				
				if((dataFileStartBlock < 128 && dataFileStartBlock % 4 == 3) ||
				   (dataFileStartBlock >= 128 && dataFileStartBlock % 16 == 15) ||
				   infoBlockCount++ < 2) {
					stop = false;
				}
				
				if(stop) {
					break;
				}
				
				++dataFileStartBlock; 
			}
						
			// Calculate DATA file size in blocks 
			int dataFileSizeInBlocks = dataFileSizeInBytes/16 + (dataFileSizeInBytes % 16 == 0 ? 0 : 1);
			
			Tracer.trace("dataFileStartBlock=" + dataFileStartBlock + ". dataFileSizeInBlocks=" + dataFileSizeInBlocks);
			
			Tracer.trace("going to build SOAA INFO file");
			
			// Build SOAA INFO file data
			byte [] infoFileData = new byte[infoFileSizeInBytes];
			
			infoFileData[0] = (byte)1;
			infoFileData[1] = (byte)0x00;
			infoFileData[2] = (byte)0x00;
			
			// Right-aligns the UID to end at byte 12, so a 4-byte UID fills bytes 9..12 and a
			// 7-byte UID fills 6..12. Earlier bytes stay zero from allocation.
			System.arraycopy(uid, 0, infoFileData, 13 - uid.length, uid.length);
			
			infoFileData[13] = 0;
			infoFileData[14] = 0;
			
			// Both values are stored as one byte; block numbers up to 255 keep their bit pattern
			// through the cast.
			infoFileData[15] = (byte)dataFileStartBlock;
			
			infoFileData[16] = (byte)dataFileSizeInBlocks;
			
			infoFileData[17] = (byte)0x00;
			infoFileData[18] = (byte)0x00;
			
			// The CRC covers the first 30 INFO bytes followed by the first 4 UID bytes, 34 bytes
			// in all, so the UID must have at least 4 bytes.
			byte [] dataForCrc = new byte[infoFileSizeInBytes + 2];
			System.arraycopy(infoFileData, 0, dataForCrc, 0, 30);
			System.arraycopy(uid, 0, dataForCrc, 30, 4);
			
			byte [] crc = Tools.crc16(dataForCrc);
			
			infoFileData[30] = crc[0];
			infoFileData[31] = crc[1];
			
			Tracer.trace("SOAA INFO file data = [" + Tools.bytesToHexString(infoFileData) + "]");
			
			Tracer.trace("going to build SOAA DATA file");
			
			// Build SOAA DATA file data
			byte [] dataFileData = new byte[dataFileSizeInBytes];
			
			// validity is not validated above; it must decode to at least 6 bytes (12 hex
			// characters), or arraycopy throws.
			System.arraycopy(Tools.hexStringToBytes(validity), 0, dataFileData, 0, 6);
			
			System.arraycopy(Tools.hexStringToBytes(siteId), 0, dataFileData, 6, 2);
			
			dataFileData[8] = (byte)0x00;
			dataFileData[9] = (byte)0x00;
			
			// One byte, so only the low 8 bits of the lock count are kept.
			dataFileData[10] = (byte)lockIds.size();
			
			dataFileData[11] = (byte)0x00;
			dataFileData[12] = (byte)0x00;
			dataFileData[13] = (byte)0x00;
			dataFileData[14] = (byte)0x00;
			dataFileData[15] = (byte)0x00;
			
			// The DATA CRC covers only the 16 header bytes, not the lock entries.
			dataForCrc = new byte[16];
			System.arraycopy(dataFileData, 0, dataForCrc, 0, 16);
			crc = Tools.crc16(dataForCrc);
						
			dataFileData[16] = crc[0];
			dataFileData[17] = crc[1];
			
			for(int lockIndex = 0; lockIndex < lockIds.size(); lockIndex++) {
				// Each lock entry takes 3 bytes starting at 18 + 3 * index: the ID big-endian
				// (4660 becomes "1234", giving 0x12 0x34), then the value 8 at 20 + 3 * index.
				System.arraycopy(Tools.hexStringToBytes(String.format("%04X", lockIds.get(lockIndex)).toUpperCase()), 0, dataFileData, 18 + 3 * lockIndex, 2);
								
				dataFileData[18 + 3 * (lockIndex +1) - 1] = (byte)8;
			}
						
			Tracer.trace("SOAA DATA file data = [" + Tools.bytesToHexString(dataFileData) + "]");
			
			Tracer.trace("going to build data to write");
			
			// Build data to write
			byte [] dataToWrite = new byte[infoFileSizeInBytes + dataFileSizeInBytes];
			
			System.arraycopy(infoFileData, 0, dataToWrite, 0, infoFileSizeInBytes);
			System.arraycopy(dataFileData, 0, dataToWrite, infoFileSizeInBytes, dataFileSizeInBytes);
			
			Tracer.trace("data to write = [" + Tools.bytesToHexString(dataToWrite) + "]");
			
			Tracer.trace("going to write data to card");
			
			// The loop walks forward from firstBlock, writes one 16-byte chunk per data block and
			// rewrites each trailer it meets. It ends at the first trailer reached after all data
			// is written, so the last written sector also gets its trailer rewritten.
			int block = firstBlock;
			int offset = 0;							
			while(true) {
				Tracer.trace("block=" + block + ". offset=" + offset);
				
				boolean authenticated = false;
						
				// Authenticate when new sector reached
				if(block == firstBlock || (block < 128 && block % 4 == 0) || (block >= 128 && block % 16 == 0)) {
					Tracer.trace("going to perform authentication due to start of new sector reached");
					
					for(int keyIndex = keys.size() - 1; keyIndex >= 0; keyIndex--) {
						String k = keys.get(keyIndex);
						
						Tracer.trace("going to try key #" + keyIndex);
												
						// The transport key is tried as Key A and every other key as Key B; the
						// first success stops the search.
						if(Arrays.equals(MifareClassicCard.TRANSPORT_KEY, Tools.hexStringToBytes(k))) {
							authenticated = card.authenticateKeyA(block, Tools.hexStringToBytes(k));
						} else {
							authenticated = card.authenticateKeyB(block, Tools.hexStringToBytes(k));
						}
						
						if(authenticated) {
							Tracer.trace("successfully authenticated now");
							
							break;
						}						
					}
					
					if(!authenticated) {
						Tracer.trace("going to throw exception due to not authenticated");
						
						throw new DescribedPcscException("Mifare.Classic.Error.SoaaAuthenticationFailed");
					}						
				}
				
				if(MifarePlusCard.isSectorTrailer(block)) {
					Tracer.trace("going to write sector trailer due to sector trailer block");
					
					byte [] keyBytes = Tools.hexStringToBytes(key);
					
					// Key A (bytes 0..5) and Key B (bytes 10..15) become the new key and bytes
					// 6..8 are set. Byte 9 keeps the value read from the card.
					byte [] trailer = card.readSectorTrailer(block);
					Tracer.trace("sector trailer access bits before = [" + Tools.bytesToHexString(Arrays.copyOfRange(trailer, 6, 10)) + "]");
					
					System.arraycopy(keyBytes, 0, trailer, 0, 6);
					
					trailer[6] = 0x78;
					trailer[7] = 0x77;
					trailer[8] = (byte)0x88;
					
					System.arraycopy(keyBytes, 0, trailer, 10, 6);
					
					card.writeSectorTrailer(block, trailer);
					
					Tracer.trace("sector trailer access bits after = [" + Tools.bytesToHexString(Arrays.copyOfRange(trailer, 6, 10)) + "]");
				}
										
				if(MifarePlusCard.isSectorTrailer(block)) {
					// Stop in case of end of data reached
					if(offset >= dataToWrite.length) {
						Tracer.trace("going to break due to all data written");
						
						break;
					}
				} else if(offset < dataToWrite.length) {
					Tracer.trace("going to write data due to data block");
					
					// copyOfRange pads past the array end with zeros; with 56 bytes, the fourth
					// chunk holds 8 data bytes and 8 zero bytes.
					byte [] data = Arrays.copyOfRange(dataToWrite, offset, offset + 16);
					
					Tracer.trace("data=[" + Tools.bytesToHexString(data) + "]");
					
					card.writeData(block, data);
					
					offset += 16;
				}
								
				++block;
			}
			
			// Runs only after every write succeeded; the reversed order matches the bytes given to
			// the collision checker.
			bundle.uid = Tools.bytesToHexString(Tools.reverseBytes(uid));
		} catch(PcscException ex) {			
			// Every PcscException, including the validation errors and WrongSoaaLockId thrown
			// above, is rethrown under the emission-failed key with the original as its cause.
			throw new DescribedPcscException("Mifare.Classic.Error.SoaaCardEmissionFailed", ex);
		}						
	}
}
