package com.zennenia.tc.logdb;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

/**
 *	Интерфейс диспетчера событий для класса LogFormatter
 */

public interface LogFormatterEventDispatcher {

	/**
	 *	Обработчик обработанного события лога
	 */
	void onFormattedLog(LogItem xLogItem) throws ReportingException, XlReportWriter.EndRequest;

}
