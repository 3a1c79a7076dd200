package com.dralevel.reader;

/**
 * Receives what the readers read: a key (with the card UID, or null when the reader gives none)
 * or an error.
 */
public interface ReaderSubscriber
{
	void desktopReaderProcessKey(String key, String uid);

	void desktopReaderProcessError(ReaderError error);
}
