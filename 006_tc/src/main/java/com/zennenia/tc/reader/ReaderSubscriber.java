package com.zennenia.tc.reader;

/**
 * Subscriber to key reader events
 *
 */
public interface ReaderSubscriber {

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
	
}
