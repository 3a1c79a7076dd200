package com.zennenia.tc.reader;

/**
 * Интерфейс для слушателей событий прочтения карты
 */
public interface CardReaderListener {
	/**
	 * Receives the key read from a card; CardReader calls this on its dispatcher thread.
	 */
	public void onCardRead(String sKey);
}
