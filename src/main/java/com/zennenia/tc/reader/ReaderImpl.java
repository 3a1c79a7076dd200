package com.zennenia.tc.reader;

/**
 * Common item to support different reader implementations
 *
 */
public abstract class ReaderImpl extends CardReaderImpl {

	/**
	 * Key reader subscriber
	 */
	private ReaderSubscriber m_xCardReaderListener;
	
	/**
	 * Key reader state subscriber
	 */
	private ReaderStateSubscriber m_xCardReaderStateListener;
	
	/**
	 * Start reader
	 */
	public abstract void start();

	/**
	 * Stop reader
	 */
	public abstract void stop();

	/**
	 * Check if reader connected
	 * 
	 * @return Connection status 
	 */
	public abstract boolean connected();

	/**
	 * setCardReaderListener
	 * 
	 * @param cardReaderListener Key reader subscriber 
	 */
	public void setCardReaderListener(ReaderSubscriber cardReaderListener) {
		// Only one listener is kept; a later call replaces the earlier one, and null turns
		// notifications off.
		m_xCardReaderListener = cardReaderListener;
	}
	
	/**
	 * setCardReaderStateListener
	 * 
	 * @param cardReaderStateListener Key reader state subscriber 
	 */
	public void setCardReaderStateListener(ReaderStateSubscriber cardReaderStateListener) {
		m_xCardReaderStateListener = cardReaderStateListener;
	}

	/**
	 * Notify key reader subscriber about event
	 * 
	 * @param sKey Key reader event
	 * @param sUid UID
	 */
	protected void notifyCardReaderListener(String sKey, String sUid) {
		// With no listener set, events are dropped silently.
		if (m_xCardReaderListener == null) { 
			return; 
		}		
		
		m_xCardReaderListener.desktopReaderProcessKey(sKey, sUid);
	}
	
	/**
	 * Notify key reader subscriber about an error
	 * 
	 * @param error Reader error
	 */
	protected void notifyCardReaderListener(ReaderError error) {
		if (m_xCardReaderListener == null) { 
			return; 
		}		
		
		m_xCardReaderListener.desktopReaderProcessError(error);
	}
	
	/**
	 * Notify key reader state subscriber about event
	 */
	protected void notifyCardReaderStateListener() {
		// State changes are dropped the same way when no state listener is set.
		if (m_xCardReaderStateListener == null) { 
			return; 
		}		
		
		m_xCardReaderStateListener.onStateChanged();
	}
	
}
