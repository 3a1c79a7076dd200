/*
 * Base for a single hardware reader. It holds one read listener and one state listener and
 * forwards events to them. Subclasses call the notify methods, and an event raised before a
 * listener is set is dropped without error.
 */
package com.zennenia.tc.reader;

public abstract class CardReaderImpl {

	private CardReaderListener cardReaderListener;
	private CardReaderStateListener cardReaderStateListener;

	public void setCardReaderListener( CardReaderListener cardReaderListener ) {
		this.cardReaderListener = cardReaderListener;
	}

	public void setCardReaderStateListener( CardReaderStateListener cardReaderStateListener ) {
		this.cardReaderStateListener = cardReaderStateListener;
	}

	protected void notifyCardReaderListener( String sKey, String sUid ) {
		if( cardReaderListener == null ) {
			return;
		}
		cardReaderListener.onCardRead( sKey, sUid );
	}

	protected void notifyCardReaderStateListener() {
		if( cardReaderStateListener == null ) {
			return;
		}
		cardReaderStateListener.onCardReaderStateChanged( );
	}

	public abstract void start();

	public abstract void stop();

	public abstract boolean connected();

}
