/*
 * Reads a MySQL dump file token by token and runs a state machine that recognises USE, CREATE
 * TABLE with its backquoted column names, and INSERT INTO ... VALUES tuples. Each finished column
 * list and each tuple is passed to the dispatcher. A false return from the dispatcher ends parse
 * at once. tableToFields remembers each table's columns from its last CREATE TABLE, so tuples can
 * be paired with field names. Any unexpected token drops the machine back to NOWHERE, which skips
 * the rest of that statement. Progress is reported from the number of file bytes consumed.
 */
package com.zennenia.tc.adminui.mysqlmigration;

import com.zennenia.tc.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.Vector;

public class MysqlDumpParser {

	final static boolean DEBUG_DUMP_TOKENS = false;

	final static boolean DEBUG_DUMP_COMMANDS = false;

	private static enum State {
		NOWHERE, USE, CREATE, CREATE_TABLE, CREATE_TABLE_NAME, CREATE_TABLE_NAME_B, CREATE_TABLE_NAME_B_NAME, CREATE_TABLE_NAME_B_NAME_B, INSERT, INSERT_INTO, INSERT_INTO_NAME, INSERT_INTO_NAME_VALUES, INSERT_INTO_NAME_VALUES_B
	};

	private MysqlDumpTupleDispatcher dispatcher;

	/**
	 * Maps an upper-cased table name to its upper-cased column names. It is cleared at the start
	 * of each parse.
	 */
	HashMap<String, String[]> tableToFields = new HashMap<String, String[]>();

	public void setDispatcher(MysqlDumpTupleDispatcher xDispatcher) {
		dispatcher = xDispatcher;
	}

	private void debugDump(State state, int ttype, double nval, String sval) {
	}

	private boolean onDbUse(String xDbName) {
		return true;
	}

	private boolean onCreateTable(String xDbName, String xTableName, Vector<String> xFields) {
		// With no columns collected, toArray fills the one-slot array and sets slot 0 to null. The
		// result is then a one-element array holding null.
		String[] fieldsArr = xFields.<String>toArray(new String[1]);
		tableToFields.put(xTableName, fieldsArr);
		if (dispatcher != null) {
			return dispatcher.onTableCreate(xDbName, xTableName, fieldsArr);
		}
		return true;
	}

	private boolean onInsertTuple(String xDbName, String xTableName, Vector<Object> xValues) {
		if (dispatcher != null) {
			// A table with no preceding CREATE TABLE gets null field names.
			String[] fieldsArr = tableToFields.get(xTableName);
			return dispatcher.onTuple(xDbName, xTableName, fieldsArr, xValues.toArray());
		}
		return true;
	}

	public void parse(File xFile, ProgressDialog xProgressDialog, double xProgressValueMin, double xProgressValueMax) throws MysqlDumpException {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(xFile);
			// For a freshly opened FileInputStream, available gives the remaining bytes, which
			// serve as the file length for progress.
			int fileLen = stream.available();
			Reader reader = new BufferedReader(new InputStreamReader(stream));
			StreamTokenizer streamTokenizer = new StreamTokenizer(reader);
			// resetSyntax makes every character ordinary, so only the classes set below get
			// special handling.
			streamTokenizer.resetSyntax();
			streamTokenizer.wordChars('0', '9');
			streamTokenizer.wordChars('a', 'z');
			streamTokenizer.wordChars('A', 'Z');
			streamTokenizer.wordChars('-', '-');
			streamTokenizer.wordChars('.', '.');
			// Digits, letters, minus, dot and bytes 160 to 255 form words, so numbers (including
			// negative and decimal ones), hex literals and NULL all come back as TT_WORD.
			streamTokenizer.wordChars(160, 255);
			streamTokenizer.whitespaceChars(0, ' ');
			// Single-quoted strings and backquoted identifiers come back with ttype equal to the
			// quote character and the unquoted text in sval. StreamTokenizer decodes backslash
			// escapes inside them.
			streamTokenizer.quoteChar('\'');
			streamTokenizer.quoteChar('`');
			streamTokenizer.slashStarComments(true);
			State state = State.NOWHERE;
			String dbName = null;
			String tableName = null;
			Vector<String> fields = new Vector<String>();
			Vector<Object> values = new Vector<Object>();
			int cycleCount = 0;
			tableToFields.clear();
			int ttype;
			do {
				// Progress is refreshed every 16 tokens. For example, 250,000 of 1,000,000 bytes
				// consumed with a range of 0 to 50 gives 12.5. BufferedReader reads ahead, so the
				// value can run ahead of the tokens.
				if (cycleCount % 16 == 0) {
					if (xProgressDialog != null) {
						int bytesRead = fileLen - stream.available();
						double v = (1.0 * bytesRead / fileLen);
						xProgressDialog.setProgressValue(xProgressValueMin + (xProgressValueMax - xProgressValueMin) * v);
					}
				}
				cycleCount++;
				ttype = streamTokenizer.nextToken();
				double nval = streamTokenizer.nval;
				String sval = streamTokenizer.sval;
				debugDump(state, ttype, nval, sval);
				// Keywords match only in upper case, as mysqldump writes them.
				if ((state == State.NOWHERE) && (ttype == StreamTokenizer.TT_WORD) && (sval.equals("USE"))) {
					state = State.USE;
				} else if ((state == State.USE) && (ttype == '`')) {
					state = State.NOWHERE;
					dbName = sval.toUpperCase();
					if (!onDbUse(dbName)) {
						return;
					}
				} else if ((state == State.NOWHERE) && (ttype == StreamTokenizer.TT_WORD) && (sval.equals("CREATE"))) {
					state = State.CREATE;
				} else if ((state == State.CREATE) && (ttype == StreamTokenizer.TT_WORD) && (sval.equals("TABLE"))) {
					state = State.CREATE_TABLE;
				} else if ((state == State.CREATE_TABLE) && (ttype == '`')) {
					state = State.CREATE_TABLE_NAME;
					tableName = sval.toUpperCase();
				} else if ((state == State.CREATE_TABLE_NAME) && (ttype == '(')) {
					state = State.CREATE_TABLE_NAME_B;
					fields.clear();
				} else if ((state == State.CREATE_TABLE_NAME_B) && (ttype == '`')) {
					state = State.CREATE_TABLE_NAME_B_NAME;
					fields.add(sval.toUpperCase());
				} else if (state == State.CREATE_TABLE_NAME_B) {
					state = State.NOWHERE;
					if (!onCreateTable(dbName, tableName, fields)) {
						return;
					}
				} else if ((state == State.CREATE_TABLE_NAME_B_NAME) && (ttype == ',')) {
					state = State.CREATE_TABLE_NAME_B;
				} else if ((state == State.CREATE_TABLE_NAME_B_NAME) && (ttype == '(')) {
					state = State.CREATE_TABLE_NAME_B_NAME_B;
				} else if ((state == State.CREATE_TABLE_NAME_B_NAME) && (ttype == ')')) {
					state = State.NOWHERE;
					if (!onCreateTable(dbName, tableName, fields)) {
						return;
					}
				} else if (state == State.CREATE_TABLE_NAME_B_NAME) {
					// skip the rest of the column definition
				} else if ((state == State.CREATE_TABLE_NAME_B_NAME_B) && (ttype == ')')) {
					state = State.CREATE_TABLE_NAME_B_NAME;
				} else if (state == State.CREATE_TABLE_NAME_B_NAME_B) {
					// skip tokens inside the column type brackets
				} else if ((state == State.NOWHERE) && (ttype == StreamTokenizer.TT_WORD) && (sval.equals("INSERT"))) {
					state = State.INSERT;
				} else if ((state == State.INSERT) && (ttype == StreamTokenizer.TT_WORD) && (sval.equals("INTO"))) {
					state = State.INSERT_INTO;
				} else if ((state == State.INSERT_INTO) && (ttype == '`')) {
					state = State.INSERT_INTO_NAME;
					tableName = sval.toUpperCase();
				} else if ((state == State.INSERT_INTO_NAME) && (ttype == StreamTokenizer.TT_WORD) && (sval.equals("VALUES"))) {
					state = State.INSERT_INTO_NAME_VALUES;
				} else if ((state == State.INSERT_INTO_NAME_VALUES) && (ttype == ',')) {
					state = State.INSERT_INTO_NAME_VALUES;
				} else if ((state == State.INSERT_INTO_NAME_VALUES) && (ttype == '(')) {
					state = State.INSERT_INTO_NAME_VALUES_B;
					values.clear();
				} else if ((state == State.INSERT_INTO_NAME_VALUES_B) && (ttype == ',')) {
					state = State.INSERT_INTO_NAME_VALUES_B;
				} else if ((state == State.INSERT_INTO_NAME_VALUES_B) && (ttype == ')')) {
					state = State.INSERT_INTO_NAME_VALUES;
					if (!onInsertTuple(dbName, tableName, values)) {
						return;
					}
				} else if ((state == State.INSERT_INTO_NAME_VALUES_B) && (ttype == '\'')) {
					values.add(sval);
				} else if (state == State.INSERT_INTO_NAME_VALUES_B) {
					boolean isProcessed = false;
					if (ttype == StreamTokenizer.TT_WORD) {
						if (sval.equals("NULL")) {
							values.add(null);
							isProcessed = true;
						}
					}
					if (!isProcessed && (ttype == StreamTokenizer.TT_WORD)) {
						// Integers become Integer, or Long beyond int range, and other numbers
						// become Double; word tokens that are neither numbers, NULL nor hex
						// are dropped, which shifts later values against the fields.
						Number number = parseNumber(sval);
						if (number != null) {
							values.add(number);
							isProcessed = true;
						}
					}
					if (!isProcessed && (ttype == StreamTokenizer.TT_WORD)) {
						// Hex literals of even length decode two digits per byte. For example,
						// 0x0AFF becomes {0x0A, (byte)0xFF}. A pair that fails to parse leaves its
						// byte as 0, and odd-length hex is dropped.
						if (sval.length() >= 4 && (sval.startsWith("0x")) && (sval.length() % 2 == 0)) {
							int iBinDataLen = (sval.length() - 2) / 2;
							byte[] binData = new byte[iBinDataLen];
							int iOffset;
							for (iOffset = 0; iOffset < iBinDataLen; iOffset++) {
								try {
									binData[iOffset] = (byte) Integer.parseInt(sval.substring(2 + 2 * iOffset, 2 + 2 * iOffset + 2), 16);
								} catch (Exception xE) {
								}
							}
							values.add(binData);
							isProcessed = true;
						}
					}
				} else {
					state = State.NOWHERE;
				}
			} while (ttype != StreamTokenizer.TT_EOF);
		} catch (FileNotFoundException xE) {
			throw new MysqlDumpException("file is not found");
		} catch (IOException xE) {
			throw new MysqlDumpException("io error while parsing mysql dump file: " + xE);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch( Exception xE) {
					
				}
			}
		}
	}
	
	/**
	 * Tries the narrowest type first: "42" gives Integer, "3000000000" gives Long, "1.5" gives
	 * Double, and "-" gives null.
	 */
	private static Number parseNumber(String s) {
		try {
			return Integer.valueOf(Integer.parseInt(s));
		} catch (NumberFormatException xE) {
		}
		try {
			return Long.valueOf(Long.parseLong(s));
		} catch (NumberFormatException xE) {
		}
		try {
			return Double.valueOf(Double.parseDouble(s));
		} catch (NumberFormatException xE) {
		}
		return null;
	}
	
	/**
	 * Comparison is exact and case-sensitive. Field names from the parser are upper case, so
	 * callers pass upper-case names. Returns -1 when the name is absent.
	 */
	public static int getFieldIdx(String[] xFields, String xFld) {
		int i = 0;
		for (i = 0; i < xFields.length; i++) {
			if (xFld.equals(xFields[i])) {
				return i;
			}
		}
		return -1;
	}
}
