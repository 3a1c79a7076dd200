/*
 * Checked exception that carries only a text message, with no cause.
 */
package com.zennenia.tc.adminui.mysqlmigration;

class MysqlDumpException extends Exception
{
	public MysqlDumpException(String sText)
	{
		super(sText);
	}
}
