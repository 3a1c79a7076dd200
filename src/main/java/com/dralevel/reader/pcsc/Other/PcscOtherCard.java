/*
 * Fallback card type that gives key data only from the card UID, gated by the OTHER/READ_UID
 * reader parameter, and refuses any memory read.
 */
package com.dralevel.reader.pcsc.Other;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;

public class PcscOtherCard extends PcscCard {
	public PcscOtherCard(SpnxCardTerminal terminal, SpnxCard card, ReaderParams readerParams) {
		super(terminal, card, readerParams);
		Tracer.trace("other card created");
	}

	@Override
	protected PcscDataMode getDataMode() {
		return PcscDataMode.UID;
	}

	/**
	 * Reads the UID only if OTHER/READ_UID is set to 1.
	 */
	@Override
	protected byte[] getKeyDataFromUid() throws PcscException {
		Tracer.trace("called");

		// Any value other than exactly 1, including 0, blocks the UID read with the
		// Mifare.Other.Error message key; no other data source is tried.
		if (readerParams.getInt("OTHER", "READ_UID") != 1) {
			Tracer.trace("going to throw exception due to MF_OTHER_READ_UID != 1");
			throw new DescribedPcscException("Mifare.Other.Error");
		}

		return super.getKeyDataFromUid();
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws PcscException {
		// This is unchecked and not a PcscException, so a catch of PcscException does not
		// intercept it.
		throw new UnsupportedOperationException("only UID of other card can be read");
	}
}
