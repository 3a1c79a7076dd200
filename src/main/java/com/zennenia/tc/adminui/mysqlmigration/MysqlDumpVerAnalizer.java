/*
 * Finds the dump's database version by scanning for the PARAMI row named DBVER. It returns the
 * Integer found in PARAMVALUE, or in VALUE if there is no PARAMVALUE column. onTuple returns false
 * once the version is read, which stops the parser, so the rest of the file is never read. execute
 * throws MysqlDumpException if the whole dump holds no such row.
 */
package com.zennenia.tc.adminui.mysqlmigration;

import com.zennenia.tc.ProgressDialog;

import java.io.File;

public class MysqlDumpVerAnalizer implements MysqlDumpTupleDispatcher {	
	/**
	 * Set to -1 in execute, so -1 means not found.
	 */
	private int dbVer; 
	
	@Override
	public boolean onTableCreate(String xDbName, String xTableName, String[] xFields) {
		return true;
	}

	@Override
	public boolean onTuple(String xDbName, String xTableName, String[] xFields, Object[] xValues) {
		int fieldIdx = -1;
		Object value = null;
		// Rows from other tables, and PARAMI rows without a usable name, return true so scanning
		// continues.
		if (!"PARAMI".equals(xTableName)) {
			return true;
		}
		fieldIdx = MysqlDumpParser.getFieldIdx(xFields, "NAME");
		if (fieldIdx < 0) {
			return true;
		}
		value = xValues[fieldIdx];
		if (value == null) {
			return true;
		}
		if (!(value instanceof String)) {
			return true;
		}
		String name = (String)value;
		if (!"DBVER".equals(name)) {
			return true;
		}
		fieldIdx = MysqlDumpParser.getFieldIdx(xFields, "PARAMVALUE");
		if (fieldIdx >= 0) {
			value = xValues[fieldIdx];
			if (value == null) {
				return true;
			}
			// A non-Integer value, such as a Long or a string, is ignored and the scan goes on.
			if (!(value instanceof Integer)) {
				return true;
			}
			dbVer = (int)value;
			// Returning false ends the parse at this row.
			return false;
		} else {
			fieldIdx = MysqlDumpParser.getFieldIdx(xFields, "VALUE");
			if (fieldIdx < 0 ) {
				return true;
			}
			value = xValues[fieldIdx];
			if (value == null) {
				return true;
			}
			if (!(value instanceof Integer)) {
				return true;
			}
			dbVer = (int)value;
			return false;
		}
	}

	public static int execute(File xFile, ProgressDialog xProgressDialog, double xProgressValueMin, double xProgressValueMax) throws MysqlDumpException {
		MysqlDumpVerAnalizer instance = new MysqlDumpVerAnalizer();
		instance.dbVer = -1;
		MysqlDumpParser parser = new MysqlDumpParser();
		parser.setDispatcher(instance);
		parser.parse(xFile, xProgressDialog, xProgressValueMin, xProgressValueMax);
		if (instance.dbVer == -1) {
			throw new MysqlDumpException("Failed to find out DBVER value");
		}
		return instance.dbVer;
	}
	
}
