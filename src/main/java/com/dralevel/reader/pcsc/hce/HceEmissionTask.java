package com.dralevel.reader.pcsc.hce;

import com.dralevel.reader.pcsc.PcscCardReaderTask;

/**
 * Base of the tasks that issue a mobile identifier to a phone presented to the reader (host card
 * emulation). Subclasses set the timeout and do the issue in executeImpl.
 */
public abstract class HceEmissionTask extends PcscCardReaderTask
{
	/**
	 * A phone is never read as a Mifare Plus on level 1.
	 */
	@Override
	public boolean treatMfPlusSl1AsOther()
	{
		// True makes a phone that answers like a level 1 Mifare Plus be handled as another card
		// type.
		return true;
	}
}
