package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;

/**
 * <p>Задача виконує очистку сектора 1 карти.
 *  Тільки для карт стандарту MIFARE Classic.<br>
 *  <br>
 *  Крок 1. Спроба очистити сектор 1 з ключем 657612573F50.<br>
 *  Крок 2. Якщо крок 1 не спрацював, то спроба очистити сектор 1 з ключем FFFFFFFFFFFF.<br>
 */
public class ProxClearTask extends PcscCardReaderTask
{
	@Override
	protected void executeImpl(PcscCard card) throws PcscException
	{
		if (!(card instanceof MifareClassicCard)) {
			DebugTrace.trace("non classic card");

			throw new DescribedPcscException("Mifare.ProxEmission.Error.NotClassicCard");
		}

		// First attempt; success returns at once so the fallback key is never tried.
		try {
			Cleanup.performCleanup((MifareClassicCard)card, "1", "657612573F50");

			return;
		} catch (PcscException ex) {
			DebugTrace.trace(ex);
		}

		// Fallback key; only a failure here reaches the caller, and as a generic error rather than
		// the original exception.
		try {
			Cleanup.performCleanup((MifareClassicCard)card, "1", "FFFFFFFFFFFF");
		} catch (PcscException ex) {
			DebugTrace.trace(ex);

			throw new DescribedPcscException("Mifare.Classic.Error.PerformCleanUp", ex);
		}
	}

	public boolean treatMfPlusSl1AsOther() { return true; }
}
