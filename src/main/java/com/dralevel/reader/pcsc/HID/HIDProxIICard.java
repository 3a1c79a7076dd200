/*
 * Low-frequency HID Prox II card type that adds no behaviour of its own; construction and every
 * read are handed unchanged to LowFrequencyCard.
 */
package com.dralevel.reader.pcsc.HID;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.pcsc.lf.LowFrequencyCard;

public class HIDProxIICard extends LowFrequencyCard {

	public HIDProxIICard(SpnxCardTerminal terminal, SpnxCard card, byte[] historicalBytes, ReaderParams readerParams) {
		super(terminal, card, historicalBytes, readerParams);
	}
}
