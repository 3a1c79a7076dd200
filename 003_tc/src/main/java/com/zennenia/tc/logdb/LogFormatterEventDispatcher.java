package com.zennenia.tc.logdb;

import com.zennenia.tc.reports.fw.ReportingException;

/**
 *	Интерфейс диспетчера событий для класса LogFormatter
 */

public interface LogFormatterEventDispatcher {

	/**
	 *	Обработчик обработанного события лога
	 */
	void onFormattedLog(LogItem xLogItem) throws ReportingException;

}
