package com.zennenia.tc.logdb;

/**
 * Форматер лога с «диспетчером на одно место».
 * Хранит последнее обработанное событие лога и позволяет 
 * его получать. Не поддерживает многопоточность. 
 */
public class LogFormatterInPlace extends LogFormatter 
	implements LogEventDispatcher, LogFormatterEventDispatcher{

	private LogItem logItem = null;

	/**
	 * Installs itself as the dispatcher, so every handler call overwrites the single stored item.
	 */
	public LogFormatterInPlace() {
		super();
		setDispatcher(this);
	}
	
	public LogItem getLogItem() {
		return logItem;
	}

	@Override
	public void onFormattedLog(LogItem xLogItem) {
		logItem = xLogItem;
	}
	
	public boolean isDataAvail() {
		return logItem != null;
	}
	
	/**
	 * Call this before each event to tell new output from a stale item, since handlers that
	 * dispatch nothing leave the previous item in place.
	 */
	public void clear() {
		logItem = null;
	}

}
