package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareCardReaderTask;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.tools.DebugTrace;

/**
 * <p>Задача виконує очистку сектора 1 карти.
 *  Тільки для карт стандарту MIFARE Classic.<br>
 *  <br>
 *  Крок 1. Спроба очистити сектор 1 з ключем 657612573F50.<br>
 *  Крок 2. Якщо крок 1 не спрацював, то спроба очистити сектор 1 з ключем FFFFFFFFFFFF.<br>
 */
public class ProxClearTask extends MifareCardReaderTask
{
	@Override
	protected void executeImpl(MifareCard card) throws MifareException
	{
		if (!(card instanceof MifareClassicCard)) {
			DebugTrace.trace("non classic card");

			throw new MifareException(Common.getStr("Mifare.ProxEmission.Error.NotClassicCard"));
		}

		// First attempt; success returns at once so the fallback key is never tried.
		try {
			((MifareClassicCard)card).performCleanup("1", "657612573F50");

			return;
		} catch (MifareException ex) {
			DebugTrace.trace(ex);
		}

		// Fallback key; only a failure here reaches the caller, and as a generic error rather than
		// the original exception.
		try {
			((MifareClassicCard)card).performCleanup("1", "FFFFFFFFFFFF");
		} catch (MifareException ex) {
			DebugTrace.trace(ex);

			throw new MifareException(Common.getStr("Mifare.Classic.Error.PerformCleanUp"));
		}
	}

	public boolean treatMfPlusSl1AsOther() { return true; }
}
