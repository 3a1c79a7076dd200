/*
 * Converts a MySQL dump into rows of an existing SQL database by acting as the tuple dispatcher
 * for MysqlDumpParser. For each table definition in the dump it empties the same-named target
 * table. For each row it builds an INSERT, with columns renamed to the target schema. After
 * parsing, it sets each table's GENID_ generator to the table's highest ID, choosing tables by the
 * DBVER value read from the PARAMI rows. Each failure is logged to the progress dialog and stored
 * in error, and a false return stops the parser. execute turns a stored error into
 * MysqlDumpException and closes the connection in all cases.
 */
package com.zennenia.tc.adminui.mysqlmigration;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MysqlDumpConverter implements MysqlDumpTupleDispatcher {

	private SqlConnection		sqlConnection	= null;
	private ProgressDialog	progressDialog	= null;
	/**
	 * Holds the message of the most recent failure. If it is non-null after parsing, execute
	 * throws.
	 */
	private String				error			= null;
	/**
	 * Stays -1 until a PARAMI row named DBVER with an Integer value is seen. execute treats -1 as
	 * a missing version.
	 */
	private int					dbVer			= -1;

	private SqlConnection getConnection() throws SQLException {
		return sqlConnection;
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
	 * Quoted identifiers keep their exact case, and the parser hands over upper-cased names.
	 */
	private static String quoteIdentifier(String xName) {
		return "\"" + xName.replace("\"", "\"\"") + "\"";
	}

	@Override
	public boolean onTableCreate(String xDbName, String xTableName, String[] xFields) {
		String fbTableName = xTableName;
		// The target table must already exist. Its rows are deleted so that the dump's rows
		// replace them rather than add to them.
		String query = "DELETE FROM " + quoteIdentifier(fbTableName);
		try {
			SqlConnection sqlConnection = getConnection();
			sqlConnection.update(query);
			return true;
		} catch (SQLException xE) {
			if (progressDialog != null) {
				progressDialog.addLogLine(String.format(Common.getStr("AdminUI.MysqlMigration.Converter.FailedToCleanFbTable"), fbTableName, query));
			}
			error = String.format("Failed to clean table [%s], query is [%s], xE is [%s]", fbTableName, query, xE);
			return false;
		}
	}

	@Override
	public boolean onTuple(String xDbName, String xTableName, String[] xFields, Object[] xValues) {
		// PARAMI rows are reduced to exactly two columns, NAME and PARAMVALUE. The value is taken
		// from PARAMVALUE, or from a VALUE column if there is no PARAMVALUE column. Other columns
		// are dropped.
		if (xTableName.equals("PARAMI")) {
			int fieldIdx = -1;
			Object paramValue = null;
			fieldIdx = MysqlDumpParser.getFieldIdx(xFields, "PARAMVALUE");
			if (fieldIdx >= 0) {
				paramValue = xValues[fieldIdx];
			} else {
				fieldIdx = MysqlDumpParser.getFieldIdx(xFields, "VALUE");
				if (fieldIdx >= 0) {
					paramValue = xValues[fieldIdx];
				}
			}
			Object paramName = null;
			fieldIdx = MysqlDumpParser.getFieldIdx(xFields, "NAME");
			if (fieldIdx >= 0) {
				paramName = xValues[fieldIdx];
			}
			xFields = new String[2];
			xFields[0] = "NAME";
			xFields[1] = "PARAMVALUE";
			xValues = new Object[2];
			xValues[0] = paramName;
			xValues[1] = paramValue;
			// Only an Integer counts as the version. The parser produces Integer for numbers in
			// int range.
			if ("DBVER".equals(paramName)) {
				if (paramValue instanceof Integer) {
					dbVer = (Integer) paramValue;
				}
			}
		}
		// Renames dump column names to target names. For tables other than PARAMI, this array is
		// the one the parser keeps for the table, so renames persist for later rows. No rule
		// renames a name produced by another rule, so repeating a rename is harmless.
		for (int i = 0; i < xFields.length; i++) {
			String fieldName = xFields[i];
			if ("PARAMB".equals(xTableName) && "VALUE".equals(fieldName)) {
				xFields[i] = "PARAMVALUE";
			} else if ("PERSONAL".equals(xTableName) && "POSITION".equals(fieldName)) {
				xFields[i] = "POS";
			} else if ("SMTRANS".equals(xTableName) && "TIME".equals(fieldName)) {
				xFields[i] = "TRTIME";
			} else if ("SMTRANS".equals(xTableName) && "VALUE".equals(fieldName)) {
				xFields[i] = "PORTVALUE";
			} else if ("LOGS".equals(xTableName) && "TIME".equals(fieldName)) {
				xFields[i] = "LOGTIME";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ");
		sb.append(quoteIdentifier(xTableName));
		sb.append(" (");
		boolean isFirst = true;
		for (String field : xFields) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(",");
			}
			sb.append(quoteIdentifier(field));
		}
		sb.append(") VALUES (");
		isFirst = true;
		// Parameters are added in the same order as the ? placeholders appended below.
		Vector<Object> queryParams = new Vector<>();
		for (Object value : xValues) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(",");
			}
			// NULL and Integer values are written inline, while strings and byte arrays are bound
			// as parameters. Any other type fails the row: for example, 3000000000 arrives as
			// Long, and 1.5 arrives as Double.
			if (value == null) {
				sb.append("NULL");
			} else if (value instanceof Integer) {
				sb.append(value.toString());
			} else if (value instanceof String) {
				sb.append("?");
				queryParams.add((String) value);
			} else if (value instanceof byte[]) {
				sb.append("?");
				queryParams.add((byte[]) value);
			} else {
				if (progressDialog != null) {
					progressDialog.addLogLine(Common.getStr("AdminUI.MysqlMigration.Converter.WrongFieldType"));
				}
				error = "Wrong field type";
				return false;
			}
		}
		sb.append(")");
		String query = sb.toString();
		try {
			SqlConnection sqlConnection =getConnection();
			sqlConnection.update(query, queryParams.toArray());
			return true;
		} catch (SQLException xE) {
			if (progressDialog != null) {
				progressDialog.addLogLine(String.format(Common.getStr("AdminUI.MysqlMigration.Converter.FailedToInsertToFbTable"), xTableName, query));
			}
			error = String.format("Failed to insert tuple into table [%s], query is [%s], xE is [%s]", xTableName, query, xE);
			return false;
		}
	}

	public void updateGenerator(String xTableName) {
		// Stays "n/a" in the error message if the MAX query fails before the SET statement is
		// built.
		String query = "n/a";
		try {
			SqlConnection sqlConnection = getConnection();
			ResultSet sqlRes = sqlConnection.query("SELECT MAX(ID) AS R FROM " + xTableName);
			sqlRes.next();
			// Per JDBC, getInt returns 0 for SQL NULL, so an empty table sets the generator to 0.
			int maxId = sqlRes.getInt("R");
			// For example, a maximum ID of 42 in PERSONAL gives SET GENERATOR GENID_PERSONAL TO
			// 42.
			query = "SET GENERATOR GENID_" + xTableName + " TO " + maxId;
			sqlConnection.update(query);
		} catch (SQLException xE) {
			if (progressDialog != null) {
				progressDialog.addLogLine(String.format(Common.getStr("AdminUI.MysqlMigration.Converter.FailedToUpdateGenerator"), xTableName, query));
			}
			// The error is recorded without stopping execute, so the remaining generators are
			// still updated before the exception is thrown.
			error = String.format("Failed to update generator for table [%s], query is [%s], xE is [%s]", xTableName, query, xE);
		}
	}

	public static void execute(File xFile, ProgressDialog xProgressDialog, double xProgressValueMin, double xProgressValueMax) throws MysqlDumpException {
		MysqlDumpConverter instance = new MysqlDumpConverter();
		instance.progressDialog = xProgressDialog;
		try {
			MysqlDumpParser parser = new MysqlDumpParser();
			parser.setDispatcher(instance);
			parser.parse(xFile, xProgressDialog, xProgressValueMin, xProgressValueMax);
			// A missing version is reported only when no earlier failure has already set error.
			if ((instance.error == null) && (instance.dbVer == -1)) {
				instance.error = "Failed to find out dbver";
			}
			// Each generator is updated only if the dump's version has that table. For example,
			// dbVer 34 updates PROFILES, PERSONAL, ACCESSRULES, BADGES, WAYBILLS, GUESTBINDINGS,
			// SM, SMTRANS, EVCOND and EVACTION, but skips LOGS (35) and GSMSMSQUEUE (37).
			if (instance.error == null) {
				if (instance.dbVer >= 19) {
					instance.updateGenerator("PROFILES");
				}
				if (instance.dbVer >= 1) {
					instance.updateGenerator("PERSONAL");
				}
				if (instance.dbVer >= 1) {
					instance.updateGenerator("ACCESSRULES");
				}
				if (instance.dbVer >= 1) {
					instance.updateGenerator("BADGES");
				}
				if (instance.dbVer >= 5) {
					instance.updateGenerator("WAYBILLS");
				}
				if (instance.dbVer >= 5) {
					instance.updateGenerator("GUESTBINDINGS");
				}
				if (instance.dbVer >= 33) {
					instance.updateGenerator("SM");
				}
				if (instance.dbVer >= 33) {
					instance.updateGenerator("SMTRANS");
				}
				if (instance.dbVer >= 35) {
					instance.updateGenerator("LOGS");
				}
				if (instance.dbVer >= 34) {
					instance.updateGenerator("EVCOND");
				}
				if (instance.dbVer >= 34) {
					instance.updateGenerator("EVACTION");
				}
				if (instance.dbVer >= 37) {
					instance.updateGenerator("GSMSMSQUEUE");
				}
			}
			if (instance.error != null) {
				throw new MysqlDumpException(instance.error);
			}
		} finally {
			if (instance.sqlConnection != null) {
				instance.sqlConnection.close();
				instance.sqlConnection = null;
			}
		}
	}
}
