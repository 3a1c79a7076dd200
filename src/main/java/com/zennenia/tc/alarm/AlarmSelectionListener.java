package com.zennenia.tc.alarm;

/**
 * 
 * Listener интерфейс для списка тревог, в случае, если изменился список линий
 * тревог, юзаем этот интерфейс
 */
public interface AlarmSelectionListener
{
	/**
	 * Called with the alarm whose line list changed.
	 */
	public void selectionChanged(Alarm alarm);
}
