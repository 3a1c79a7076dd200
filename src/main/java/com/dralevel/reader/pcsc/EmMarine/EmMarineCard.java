package com.dralevel.reader.pcsc.EmMarine;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.pcsc.lf.LowFrequencyCard;

/**
 * EM Marine cards.
 **/
public class EmMarineCard extends LowFrequencyCard {

	/**
	 * @param terminal         class representing the current terminal
	 * @param card             internal pcsc card handle
	 * @param historicalBytes  historical bytes of the card
	 * @param readerParams     list of parameters for the reader
	 */
	public EmMarineCard(SpnxCardTerminal terminal, SpnxCard card, byte[] historicalBytes, ReaderParams readerParams) {
		super(terminal, card, historicalBytes, readerParams);
	}
}
