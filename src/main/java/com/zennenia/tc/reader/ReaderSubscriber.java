package com.zennenia.tc.reader;

/**
 * Subscriber to key reader events
 *
 */
public interface ReaderSubscriber extends com.dralevel.reader.ReaderSubscriber {

	/**
	 * Process event from key reader
	 * 
	 * @param sKey Key reader event
	 * @param sUid UID
	 */
	public void desktopReaderProcessKey(String sKey, String sUid);
	
	/**
	 * Check if biometric scan expected
	 * 
	 * @return Flag
	 */
	public boolean desktopReaderExpectsBiometrics();

	/**
	 * Process an error of a key reader
	 * 
	 * @param error Reader error
	 */
	public void desktopReaderProcessError(ReaderError error);

	/**
	 * Errors of the reader library reach the subscriber as errors of this package.
	 */
	@Override
	default void desktopReaderProcessError(com.dralevel.reader.ReaderError error) {
		desktopReaderProcessError(error instanceof ReaderError readerError ? readerError : new ReaderError(error.cause));
	}
}
