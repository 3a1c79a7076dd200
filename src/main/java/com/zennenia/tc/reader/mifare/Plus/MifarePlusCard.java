package com.zennenia.tc.reader.mifare.Plus;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareDataMode;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.tools.DebugTrace;

/**
 * A MIFARE Plus card met by this reader generation, on security level 1 (sl1) or 3. Its key
 * data is taken from the UID; reading the card memory is done by the reader library's Plus card
 * (com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard), so here it fails with a message.
 */
public class MifarePlusCard extends MifareCard
{
	/**
	 * The sl1 flag is only traced.
	 */
	public MifarePlusCard(SpnxCardTerminal terminal, SpnxCard card, boolean sl1)
	{
		super(terminal, card);
		DebugTrace.trace("mifare plus card created. sl1=" + sl1);
	}

	@Override
	protected MifareDataMode getDataMode()
	{
		// Uses the same P DATA_MODE param that the reader checks when it connects a card.
		return MifareDataMode.fromName(MifareDbParams.getString("P", "DATA_MODE"));
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws MifareException
	{
		// Memory mode always fails here, so Plus keys come only from modes that do not read
		// memory.
		throw new MifareException(Common.getStr("Mifare.Plus.Error.MemoryReadNotSupported"));
	}

	@Override
	public void createSpnxReaderMfMasterCard() throws MifareException
	{
		throw new MifareException("not supported");
	}
}
