/*
 * Callback fired when a card reader's state changes, carrying no detail about the new state.
 */
package com.zennenia.tc.reader;

public interface CardReaderStateListener {
	void onCardReaderStateChanged();
}
