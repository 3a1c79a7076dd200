package com.zennenia.tc.reader.mifare.Classic;

import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;

/**
 * Returns one sector of a MIFARE Classic card to its transport state: the data blocks are zeroed
 * and the sector trailer gets the transport keys and access bytes again.
 */
public final class Cleanup {

	/** Transport trailer: key A, access bytes FF 07 80, byte 69, key B. */
	private static final byte[] TRANSPORT_TRAILER = Tools.hexStringToBytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");

	private Cleanup() {
	}

	/**
	 * Cleans the sector (decimal number) that opens with the key (12 hex digits) as key A, or as
	 * key B when key A refuses it.
	 */
	public static void performCleanup(MifareClassicCard card, String sector, String key) throws PcscException {
		Tracer.trace("called. sector=[" + sector + "]");
		int sectorNumber;
		try {
			sectorNumber = Integer.parseInt(sector);
		}
		catch (NumberFormatException ex) {
			throw new DescribedPcscException("Mifare.Classic.Cleanup.Error.InvalidSector");
		}
		// Valid sectors run from 0 to one less than the count for the card type. For a 1K card
		// that is 0 to 15.
		if (sectorNumber < 0 || sectorNumber >= getSectorCount(card.getType())) {
			throw new DescribedPcscException("Mifare.Classic.Cleanup.Error.InvalidSector");
		}
		if (key.length() != 12 || !key.matches("[0-9A-Fa-f]+")) {
			throw new DescribedPcscException("Mifare.Classic.Cleanup.Error.InvalidKey");
		}
		byte[] keyBytes = Tools.hexStringToBytes(key);

		// Sectors 0 to 31 have 4 blocks, and later ones have 16 starting at block 128. For
		// example, sector 5 starts at block 20 and sector 33 at block 144.
		int firstBlock = sectorNumber < 32 ? 4 * sectorNumber : 128 + 16 * (sectorNumber - 32);
		int trailerBlock = card.getSectorTrailerBlock(firstBlock);
		// Key B is tried only after key A is refused.
		if (!card.authenticateKeyA(firstBlock, keyBytes) && !card.authenticateKeyB(firstBlock, keyBytes)) {
			throw new DescribedPcscException("Mifare.Classic.Cleanup.Error.AuthenticationFailed");
		}
		// block 0 holds the manufacturer data and cannot be written
		for (int block = Math.max(firstBlock, 1); block < trailerBlock; block++) {
			card.writeData(block, new byte[16]);
		}
		// A copy is passed so the shared constant cannot be changed through the call.
		card.writeSectorTrailer(trailerBlock, TRANSPORT_TRAILER.clone());
	}

	/**
	 * The switch has to cover every card type. A new type needs its sector count here, or the
	 * class no longer compiles.
	 */
	private static int getSectorCount(MifareClassicCard.MifareClassicCardType type) {
		return switch (type) {
			case MINI -> 5;
			case CLASSIC_1K -> 16;
			case CLASSIC_2K -> 32;
			case CLASSIC_4K -> 40;
		};
	}

	/**
	 * Reader task cleaning one sector of the next Classic card presented.
	 */
	public static class Task extends PcscCardReaderTask {
		private final String sector;
		private final String key;

		public Task(String sector, String key) {
			this.sector = sector;
			this.key = key;
		}

		@Override
		protected void executeImpl(PcscCard card) throws PcscException {
			// Any other card is refused before the sector or key text is looked at.
			if (!(card instanceof MifareClassicCard classicCard)) {
				throw new DescribedPcscException("Mifare.Classic.Cleanup.Error.NonClassicCard");
			}
			performCleanup(classicCard, sector, key);
		}

		/**
		 * A Mifare Plus on level 1 is not taken for a Classic card here.
		 */
		@Override
		public boolean treatMfPlusSl1AsOther() {
			return true;
		}
	}
}
