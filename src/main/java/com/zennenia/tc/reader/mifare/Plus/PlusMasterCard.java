package com.zennenia.tc.reader.mifare.Plus;

import com.zennenia.tc.reader.mifare.Classic.ClassicMasterCard;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;

/**
 * Writes the master card of the desktop Mifare readers onto a MIFARE Plus card on security level
 * 1, where it holds the data as a Classic card does.
 */
public final class PlusMasterCard {

	private PlusMasterCard() {
	}

	/**
	 * Goes through the Classic view of the card, so the data matches a Classic master card.
	 */
	public static void createMasterCard(MifarePlusCard card) throws PcscException {
		ClassicMasterCard.createMasterCard(card.asClassic());
	}
}
