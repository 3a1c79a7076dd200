package com.dralevel.reader;

/**
 * Told when a reader connects or disconnects.
 */
public interface ReaderStateSubscriber
{
	/**
	 * Carries no argument, so the new state has to be read back from the reader.
	 */
	void onStateChanged();
}
