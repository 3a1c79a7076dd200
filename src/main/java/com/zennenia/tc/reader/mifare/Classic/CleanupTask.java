/*
 * Wraps a sector cleanup as a reader task that keeps the sector and key from construction and
 * passes them unchanged to the card's cleanup routine, which runs only when the card is a
 * MifareClassicCard.
 */
package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareCardReaderTask;
import com.zennenia.tc.reader.mifare.MifareException;

public class CleanupTask extends MifareCardReaderTask
{
	private String sector;

	private String key;

	public CleanupTask(String sector, String key)
	{
		this.sector = sector;

		this.key = key;
	}

	@Override
	protected void executeImpl(MifareCard card) throws MifareException
	{
		// The exact class comparison rejects subclasses of MifareClassicCard too, where instanceof
		// would accept them.
		if (card.getClass() != MifareClassicCard.class) {
			throw new MifareException(Common.getStr("Mifare.Classic.Cleanup.Error.NonClassicCard"));
		}

		((MifareClassicCard)card).performCleanup(sector, key);
	}

	public boolean treatMfPlusSl1AsOther() { return true; }
}
