package com.zennenia.tc.reader.mifare.Plus;

import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;

/**
 * Writes the Prox reader initialization or programming card onto a MIFARE Plus card on security
 * level 1: the card is handled as the Classic card it emulates, with the same data as the Classic
 * emission tasks write.
 */
public abstract class ProxEmissionTask extends PcscCardReaderTask {

	public static class ProxInitializationCardEmissionTask extends ProxEmissionTask {
		@Override
		PcscCardReaderTask createClassicTask() {
			return new com.zennenia.tc.reader.mifare.Classic.ProxEmissionTask.ProxInitializationCardEmissionTask();
		}
	}

	public static class ProxProgrammingCardEmissionTask extends ProxEmissionTask {
		@Override
		PcscCardReaderTask createClassicTask() {
			return new com.zennenia.tc.reader.mifare.Classic.ProxEmissionTask.ProxProgrammingCardEmissionTask();
		}
	}

	abstract PcscCardReaderTask createClassicTask();

	/**
	 * A Mifare Plus on level 1 must reach this task as a Plus card.
	 */
	@Override
	public boolean treatMfPlusSl1AsOther() {
		return false;
	}

	@Override
	protected void executeImpl(PcscCard card) throws PcscException, InterruptedException {
		if (!(card instanceof MifarePlusCard plusCard)) {
			throw new DescribedPcscException("Mifare.ProxEmission.Error.NotPlusCard");
		}
		PcscCard classicCard = plusCard.asClassic();
		PcscCardReaderTask classicTask = createClassicTask();
		PcscException[] failure = new PcscException[1];
		classicTask.addListener(new PcscCardReaderTaskListener() {
			@Override
			public void onMifareCardReaderTaskTimeout() {
			}

			@Override
			public void onMifareCardReaderTaskException(PcscException e) {
				failure[0] = e;
			}

			@Override
			public void onMifareCardReaderTaskCanceled() {
			}

			@Override
			public void onMifareCardReaderTaskSucceed() {
			}
		});
		classicTask.execute(classicCard);
		if (failure[0] != null) {
			throw failure[0];
		}
	}
}
