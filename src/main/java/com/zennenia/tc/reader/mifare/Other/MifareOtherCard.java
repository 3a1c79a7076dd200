/*
 * Card model for cards read only by UID. Key data comes from the UID only when the database
 * parameter OTHER/READ_UID is 1. Memory reads, master-card creation and vCard emission all fail.
 * Two static helpers build reader configurations, one from that parameter and the global Wiegand
 * mode, the other from fixed values.
 */
package com.zennenia.tc.reader.mifare.Other;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareDataMode;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.reader.mifare.MifareWiegandMode;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfConfig;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfConfigByteValue;
import com.zennenia.tc.tools.DebugTrace;

public class MifareOtherCard extends MifareCard
{
	public MifareOtherCard(SpnxCardTerminal terminal, SpnxCard card)
	{
		super(terminal, card);

		DebugTrace.trace("other card created");
	}

	@Override
	protected MifareDataMode getDataMode()
	{
		return MifareDataMode.UID;
	}

	/**
	 * <p>Витягує з UID карти ключ доступу</p>
	 * <p>MF_OTHER_READ_UID</p>
	 * @return Байти ключа доступу
	 * @throws MifareException Читання UID не дозволено
	 */
	@Override
	protected byte[] getKeyDataFromUid() throws MifareException
	{
		DebugTrace.trace("called");

		int readUid = MifareDbParams.getInt("OTHER", "READ_UID");

		// Only the exact value 1 allows reading, and any other value throws before the base UID
		// logic runs.
		if (readUid != 1) {
			DebugTrace.trace("going to throw exception due to MF_OTHER_READ_UID != 1");

			throw new MifareException(Common.getStr("Mifare.Other.Error"));
		}

		return super.getKeyDataFromUid();
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws MifareException
	{
		// This is an unchecked exception, not a MifareException, so handlers catching
		// MifareException do not catch it.
		throw new UnsupportedOperationException("only UID of other card can be read");
	}

	@Override
	public void createSpnxReaderMfMasterCard() throws MifareException
	{
		throw new MifareException("not supported");
	}

	@Override
	public void performVCardEmission(String fn, String org, String title, String email, String tel) throws MifareException
	{
		throw new MifareException("unsupported operation");
	}

	public static SpnxReaderMfConfig getConfig()
	{
		MifareWiegandMode mode = MifareWiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));

		// When fromName gives null, the W26 mode is used.
		if (mode == null) {
			mode = MifareWiegandMode.W26;
		}

		SpnxReaderMfConfig r = new SpnxReaderMfConfig();

		// Any READ_UID above 0 stores byte 1 to enable ISO 14443A reading, and 0 or below stores
		// 0.
		r.put("iso14443aEnabled", new SpnxReaderMfConfigByteValue(
			(byte)(MifareDbParams.getInt("OTHER", "READ_UID") > 0 ? 1 : 0)
		));
		// The value is 2 plus 8 bits for each byte of the mode, so a mode whose getByteCount
		// returns 3 gives 2 + 24 = 26.
		r.put("iso14443aWiegand", new SpnxReaderMfConfigByteValue(
			(byte)(2 + 8 * mode.getByteCount())
		));

		return r;
	}

	/**
	 * Uses the same two keys with fixed values, reading enabled and the W26 size, and does not
	 * consult the database or globals.
	 */
	public static SpnxReaderMfConfig getDefaultConfig()
	{
		SpnxReaderMfConfig r = new SpnxReaderMfConfig();

		r.put("iso14443aEnabled", new SpnxReaderMfConfigByteValue((byte)1));
		r.put("iso14443aWiegand", new SpnxReaderMfConfigByteValue((byte)(2 + 8 * MifareWiegandMode.W26.getByteCount())));

		return r;
	}
}
