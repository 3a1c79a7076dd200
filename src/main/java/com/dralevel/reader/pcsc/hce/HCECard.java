package com.dralevel.reader.pcsc.hce;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;

/**
 * A phone presented to the reader that emulates a card (host card emulation) with the mobile
 * identifier app; its parameters are the "BLE" ones.
 */
public class HCECard extends PcscCard
{
	/**
	 * Nothing in this class calls the constructor, so no HCECard is made here.
	 */
	private HCECard(SpnxCardTerminal terminal, SpnxCard card, ReaderParams readerParams)
	{
		super(terminal, card, readerParams);
	}

	/**
	 * The phone on the terminal, or null when the card is none. Recognising the phone needs the
	 * selection data of the identifier app, which this code base does not hold, so no card is
	 * taken for a phone and every card goes on to the other card types.
	 */
	public static PcscCard testHce(SpnxCardTerminal terminal, SpnxCard card, ReaderParams readerParams)
	{
		Tracer.trace("no mobile identifier app data; card is not taken for a phone");
		return null;
	}

	@Override
	protected PcscDataMode getDataMode()
	{
		return PcscDataMode.MEMORY;
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws PcscException
	{
		// Always throws, because there is no app data to read the identifier with.
		throw new PcscException("mobile identifier is not readable");
	}
}
