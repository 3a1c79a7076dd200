package com.zennenia.tc.adminui.mysqlmigration;

/**
 * Callback per table and per row, each call naming its database and table.
 */
interface MysqlDumpTupleDispatcher
{
	public boolean onTableCreate(String sDb, String sTable, String[] aFields);

	/** aValues elements are: null, Integer, String, byte[] */
	public boolean onTuple(String sDb, String sTable, String[] aFields, Object[] aValues);
}
