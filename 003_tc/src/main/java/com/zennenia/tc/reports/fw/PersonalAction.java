package com.zennenia.tc.reports.fw;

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
	void onPersonalItem(ResultSet xRs) throws ReportingException;
}
