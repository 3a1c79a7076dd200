/*
 * Base for card reader hardware. Subclasses implement start, stop and connected, and report
 * through the two notify methods, which drop events while the matching listener is unset.
 */
package com.zennenia.tc.reader;

public abstract class CardReaderImpl {
    private CardReaderListener cardReaderListener;
    private CardReaderStateListener cardReaderStateListener;

	/**
	 * Each slot holds a single listener; a later call replaces the earlier one.
	 */
	public void setCardReaderListener(CardReaderListener cardReaderListener) {
		this.cardReaderListener = cardReaderListener;
	}

	public void setCardReaderStateListener(CardReaderStateListener cardReaderStateListener) {
		this.cardReaderStateListener = cardReaderStateListener;
	}

	protected void notifyCardReaderListener(String sKey) {
		if(cardReaderListener == null) {
			return;
		}
		
		cardReaderListener.onCardRead(sKey);
	}

	protected void notifyCardReaderStateListener() {
		if(cardReaderStateListener == null) {
			return;
		}
		
		cardReaderStateListener.onCardReaderStateChanged();
	}
	
	public abstract void start();
	public abstract void stop();
	public abstract boolean connected();
}
