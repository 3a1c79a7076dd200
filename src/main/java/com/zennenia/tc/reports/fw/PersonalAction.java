package com.zennenia.tc.reports.fw;

import com.zennenia.tc.reports.xl.XlReportWriter;

import java.sql.ResultSet;

/**
 * Called once per user row; an exception stops the action.
 */
public interface PersonalAction
{
	/**
	*  Выполнить действие от имени текущего пользователя.
	*  В xRs уже выставлен пользователь.
	*  Генерировать исключение в случае ошибки.
	*/
	void onPersonalItem(ResultSet xRs) throws ReportingException, XlReportWriter.EndRequest;

	/**
	 * Called once after the last row.
	 */
	default void onDataEnd() throws ReportingException
	{
	}
}
