/*
 * Callback taking each card read as a key string and a UID string.
 */
package com.zennenia.tc.reader;

public interface CardReaderListener {
	public void onCardRead( String sKey, String sUid );
}
