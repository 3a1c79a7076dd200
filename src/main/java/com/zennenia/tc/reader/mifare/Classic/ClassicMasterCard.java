package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfMasterCard;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;

import java.util.Arrays;

/**
 * Writes the master card of the desktop Mifare readers onto a blank MIFARE Classic card: the
 * master card data (marker and reader configuration) fills the data blocks from sector 1 on, and
 * each sector used gets the master card key as key A and B. The reader clear task removes it again
 * sector by sector with that key.
 */
public final class ClassicMasterCard {

	static final byte[] MASTER_CARD_KEY = Tools.hexStringToBytes("F89ABC0AAF77");

	private ClassicMasterCard() {
	}

	public static void createMasterCard(MifareClassicCard card) throws PcscException {
		byte[] data = SpnxReaderMfMasterCard.create().getBytes();
		Tracer.trace("master card data = [" + Tools.bytesToHexString(data) + "]");
		try {
			int offset = 0;
			// Starts at sector 1, so sector 0 is never written; the loop ends once all the data is
			// placed.
			for (int sector = 1; offset < data.length; sector++) {
				// Sectors 0 to 31 have 4 blocks and later ones 16: sector 32 starts at block 128,
				// sector 33 at 144.
				int firstBlock = sector < 32 ? 4 * sector : 128 + 16 * (sector - 32);
				if (!card.isDataBlock(firstBlock)) {
					throw new DescribedPcscException("Mifare.Classic.Error.MasterCardTooSmall");
				}
				if (!card.authenticateKeyA(firstBlock, MifareClassicCard.TRANSPORT_KEY)) {
					throw new DescribedPcscException("Mifare.Classic.Error.TransportKeyAuthenticationFailed");
				}
				int trailerBlock = card.getSectorTrailerBlock(firstBlock);
				for (int block = firstBlock; block < trailerBlock; block++) {
					// past the end of the data the blocks are zeroed
					card.writeData(block, Arrays.copyOfRange(data, Math.min(offset, data.length), Math.min(offset, data.length) + 16));
					offset += 16;
				}
				byte[] trailer = card.readSectorTrailer(trailerBlock);
				// Key A is trailer bytes 0 to 5 and key B is bytes 10 to 15; the access bits
				// between them keep what was read.
				System.arraycopy(MASTER_CARD_KEY, 0, trailer, 0, 6);
				System.arraycopy(MASTER_CARD_KEY, 0, trailer, 10, 6);
				card.writeSectorTrailer(trailerBlock, trailer);
			}
		}
		catch (PcscException ex) {
			throw new DescribedPcscException("Mifare.Classic.Error.MasterCardEmissionFailed", ex);
		}
	}
}
