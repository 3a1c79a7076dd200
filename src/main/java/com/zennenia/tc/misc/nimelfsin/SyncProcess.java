/*
 * Copies a fixed set of tables from a remote MySQL database into the local database, then sends
 * new local USERLOG entries back to the remote one, while a cancellable progress dialog shows each
 * stage. progressProcess runs the stages in order. Each table is described by a Table and handed
 * to syncTable, which replaces the local rows with the remote ones. processLogs then forwards log
 * entries newer than a stored ID, creating access rules and exit-pass records for dismiss entries.
 * Both methods open their own remote connection through createMainDbConnection and report failures
 * through reportError.
 */
package com.zennenia.tc.misc.nimelfsin;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SyncProcess extends ProgressDialog
{
	/**
	 * processLogs compares each USERLOG TEXT exactly against these three localized strings to
	 * choose an action; entries matching none of them are skipped.
	 */
	private static String m_sEmpLog = Common.getStr("MiscNimelfsinTab.UserLog.Emp");
	private static String m_sViolationLog = Common.getStr("MiscNimelfsinTab.UserLog.Violation");
	private static String m_sDismissLog = Common.getStr("MiscNimelfsinTab.UserLog.Dismiss");

	/**
	 * Describes one table to copy: its name, an optional WHERE filter, and an ordered field list
	 * whose types decide how each column is read from the remote ResultSet and written into the
	 * local INSERT.
	 */
	private static class Table
	{
		/**
		 * INT and TIMESTAMP values are written into the SQL text as literals, while STRING and RAW
		 * values are bound as parameters. INT is read with getInt, so a SQL NULL arrives as 0 and
		 * is inserted as 0, not NULL.
		 */
		public enum FieldType { INT, STRING, TIMESTAMP, RAW };
		private static class Field
		{
			private String name;
			private FieldType type;
			public Field(String name,FieldType type) {
				this.name = name;
				this.type = type;
			}
			public String getName() { return name; }
			public FieldType getType() { return type; }
		};
		private ArrayList<Field> fields = new ArrayList<Field>();
		private String name;
		/**
		 * A null value means no WHERE clause, so the whole table is copied.
		 */
		private String where = null;
		public Table(String name) {
			this.name = name;
		}
		public void setWhere(String where) {
			this.where = where;
		}
		/**
		 * The order of addField calls fixes the column order in the SELECT, in the INSERT column
		 * list and in the bound parameters.
		 */
		public void addField(String name,FieldType type) {
			fields.add(new Field(name,type));
		}
		public int getFieldCount() { return fields.size(); }
		public String getFieldName(int idx) { return fields.get(idx).getName(); }
		public FieldType getFieldType(int idx) { return fields.get(idx).getType(); }
		public String getName() { return name; }
		public String getWhere() { return where; }
	};

	/**
	 * Opens a cancellable dialog with a text area for log lines; it closes itself when finished
	 * unless reportError has turned that off.
	 */
	public SyncProcess()
	{
		super(MainWindow.get(),Common.getStr("MiscNimelfsinTab.Sync.DialogTitle"));
		setCancelable(true,null);
		setTextFieldVisible(true);
		setCloseAfterCompletion(true);
	}

	@Override
	protected void progressProcess()
	{
		// Progress rises to 10, 20, 30, 40 and 50 after the five table copies and to 100 after the
		// logs. The toBeTerminated checks between stages stop the sequence once termination has
		// been requested.
		if (toBeTerminated()) return;

		Table t;
		t = new Table("PERSONAL");
		// Only AVAILABLE rows are copied. Because the local table is emptied first, rows with any
		// other status on the remote side disappear locally.
		t.setWhere("STATUS='AVAILABLE'");
		t.addField("ID",Table.FieldType.INT);
		t.addField("PARENT_ID",Table.FieldType.INT);
		t.addField("TYPE",Table.FieldType.STRING);
		t.addField("NAME",Table.FieldType.RAW);
		t.addField("DESCRIPTION",Table.FieldType.RAW);
		t.addField("POS",Table.FieldType.RAW);
		t.addField("TABID",Table.FieldType.RAW);
		t.addField("STATUS",Table.FieldType.STRING);
		t.addField("CODEKEY",Table.FieldType.RAW);
		t.addField("CODEKEY_DISP_FORMAT",Table.FieldType.STRING);
		t.addField("MF_UID",Table.FieldType.RAW);
		t.addField("EXPTIME",Table.FieldType.TIMESTAMP);
		t.addField("USER_ENABLED",Table.FieldType.INT);
		t.addField("USER_LOGIN",Table.FieldType.RAW);
		t.addField("USER_PASSWORD",Table.FieldType.RAW);
		// The flag columns come from Profile.getFlagFields(), so the copied column list grows with
		// that list.
		List<Profile.FlagField> ffs = Profile.getFlagFields();
		for (Profile.FlagField ff : ffs)
			t.addField(ff.fieldName,Table.FieldType.INT);
		addLogLine(Common.getStr("MiscNimelfsinTab.Sync.Stage.Personal"));
		syncTable(t);

		if (toBeTerminated()) return;
		setProgressValue(10.0);

		t = new Table("SIDEPARAMTYPES");
		t.addField("TABLE_ID",Table.FieldType.INT);
		t.addField("PARAM_IDX",Table.FieldType.INT);
		t.addField("ORDER_IDX",Table.FieldType.INT);
		t.addField("NAME",Table.FieldType.RAW);
		t.addField("TYPE",Table.FieldType.STRING);
		t.addField("READONLY",Table.FieldType.INT);
		t.addField("PARAMS",Table.FieldType.RAW);
		addLogLine(Common.getStr("MiscNimelfsinTab.Sync.Stage.PersonalSideParam"));
		syncTable(t);

		if (toBeTerminated()) return;
		setProgressValue(20.0);

		t = new Table("SIDEPARAMVALUES");
		t.addField("TABLE_ID",Table.FieldType.INT);
		t.addField("OBJ_ID",Table.FieldType.INT);
		t.addField("PARAM_IDX",Table.FieldType.INT);
		t.addField("VALUE",Table.FieldType.RAW);
		addLogLine(Common.getStr("MiscNimelfsinTab.Sync.Stage.SideParams"));
		syncTable(t);

		if (toBeTerminated()) return;
		setProgressValue(30.0);

		t = new Table("BIO_TEMPLATES");
		t.addField("ID",Table.FieldType.INT);
		t.addField("EMP_ID",Table.FieldType.INT);
		t.addField("TYPE",Table.FieldType.STRING);
		t.addField("TEMPLATE",Table.FieldType.RAW);
		addLogLine(Common.getStr("MiscNimelfsinTab.Sync.Stage.BsTemplates"));
		syncTable(t);

		if (toBeTerminated()) return;
		setProgressValue(40.0);

		t = new Table("PHOTO");
		t.addField("ID",Table.FieldType.INT);
		// TS is declared INT here, so it is read with getInt and inlined as a number.
		t.addField("TS",Table.FieldType.INT);
		t.addField("PREVIEW_RASTER",Table.FieldType.RAW);
		t.addField("HIRES_RASTER",Table.FieldType.RAW);
		addLogLine(Common.getStr("MiscNimelfsinTab.Sync.Stage.Photo"));
		syncTable(t);

		if (toBeTerminated()) return;
		setProgressValue(50.0);

		// The logs are handled after PERSONAL has been refreshed, because insertDismissRule looks
		// up the employee in the local PERSONAL table.
		addLogLine(Common.getStr("MiscNimelfsinTab.Sync.Stage.UploadingLogs"));
		processLogs();

		if (toBeTerminated()) return;
		addLogLine(Common.getStr("MiscNimelfsinTab.Sync.Stage.AllDone"));
		setProgressValue(100.0);

		// Refresh side parameters
		SideParamTypesHolder.get().updateFromDb();

		// A failure to notify the server is swallowed, so a sync that has finished is not reported
		// as failed.
		try {
			// Notify server
			Message message = new Message();
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_BSUPDATE);
			Server.get().sendAsync(message);
		} catch (Exception e) {
			// Ignored
		}

		// Short pause before finishing
		Common.sleep(1000L);
	}

	/**
	 * Builds a MySQL configuration from the MISC_NIMELFSIN_SERVER_* globals and opens a new
	 * connection to "TC-DB-MAIN". Any exception yields null, which both callers check and report
	 * as a connection error.
	 */
	private SqlConnection createMainDbConnection()
	{
		DbUsersCfg dbCfg = new DbUsersCfg();
		dbCfg.setValue("dbServerType","mysql");
		dbCfg.setValue("mysql.host",Globals.get().getString("MISC_NIMELFSIN_SERVER_IP"));
		dbCfg.setValue("mysql.port",Integer.toString(Globals.get().getInt("MISC_NIMELFSIN_SERVER_DBPORT")));
		dbCfg.setValue("mysql.login",Globals.get().getString("MISC_NIMELFSIN_SERVER_DBLOGIN"));
		dbCfg.setValue("mysql.pass",Globals.get().getString("MISC_NIMELFSIN_SERVER_DBPWD"));
		SqlConnection mainDbConnection = null;
		try {
			mainDbConnection = SqlConnection.createConnection(dbCfg,"TC-DB-MAIN",false);
		} catch (Exception e) {}
		return mainDbConnection;
	}

	private void syncTable(Table table)
	{
		SqlConnection mainDbConnection = null;
		SqlConnection connection = null;
		try {
			// Connect to source Db
			mainDbConnection = createMainDbConnection();
			if (mainDbConnection == null) {
				reportError(Common.getStr("MiscNimelfsinTab.Sync.MainDbConnectionError"));
				return;
			}

			// Connection to local Db
			connection = SqlPool.alloc();

			// Read data from source Db table
			StringBuilder queryBuilder = new StringBuilder();
			// Builds a SELECT such as "SELECT TABLE_ID,OBJ_ID,PARAM_IDX,VALUE FROM
			// SIDEPARAMVALUES", with " WHERE ..." appended when a filter is set.
			queryBuilder.append("SELECT ");
			for (int i = 0; i < table.getFieldCount(); i++) {
				if (i != 0) queryBuilder.append(",");
				queryBuilder.append(table.getFieldName(i));
			}
			queryBuilder.append(" FROM " + table.getName());
			if (table.getWhere() != null)
				queryBuilder.append(" WHERE " + table.getWhere());
			// The remote SELECT runs before the local DELETE, so if the read fails the local rows
			// are left untouched.
			ResultSet mainSqlRes = mainDbConnection.query(queryBuilder.toString());

			// Clear local table
			connection.update("DELETE FROM " + table.getName());

			// Populate new data in local Db
			HashMap<String,Object> data = new HashMap<String,Object>();
			// Both collections are reused for every row and cleared at the start of each
			// iteration.
			ArrayList<Object> params = new ArrayList<Object>();
			while (mainSqlRes.next()) {
				// Extract field values into the data map according to field type
				data.clear();
				for (int i = 0; i < table.getFieldCount(); i++) {
					String fieldName = table.getFieldName(i);
					Table.FieldType fieldType = table.getFieldType(i);
					if (fieldType == Table.FieldType.INT)
						data.put(fieldName,Integer.valueOf(mainSqlRes.getInt(fieldName)));
					else
					if (fieldType == Table.FieldType.STRING)
						data.put(fieldName,mainSqlRes.getString(fieldName));
					else
					if (fieldType == Table.FieldType.TIMESTAMP)
						data.put(fieldName,mainSqlRes.getTimestamp(fieldName));
					else
					if (fieldType == Table.FieldType.RAW)
						data.put(fieldName,mainSqlRes.getBytes(fieldName));
				}

				// Create insert query
				queryBuilder.setLength(0);
				// setLength(0) above discards the SELECT text so the same builder can hold this
				// row's INSERT.
				queryBuilder.append("INSERT INTO ");
				queryBuilder.append(table.getName());
				queryBuilder.append(" (");
				for (int i = 0; i < table.getFieldCount(); i++) {
					if (i != 0) queryBuilder.append(",");
					queryBuilder.append(table.getFieldName(i));
				}
				queryBuilder.append(") VALUES (");
				// Null values become a NULL literal with no placeholder. For example, a
				// SIDEPARAMVALUES row (3, 17, 2, bytes) yields "INSERT INTO SIDEPARAMVALUES
				// (TABLE_ID,OBJ_ID,PARAM_IDX,VALUE) VALUES (3,17,2,?)" with one bound parameter.
				for (int i = 0; i < table.getFieldCount(); i++) {
					String fieldName = table.getFieldName(i);
					Table.FieldType fieldType = table.getFieldType(i);
					Object value = data.get(fieldName);
					if (i != 0) queryBuilder.append(",");
					if (value == null)
						queryBuilder.append("NULL");
					else
					if (fieldType == Table.FieldType.INT)
						queryBuilder.append(value.toString());
					else
					if (fieldType == Table.FieldType.STRING)
						queryBuilder.append("?");
					else
					if (fieldType == Table.FieldType.TIMESTAMP) {
						// The timestamp is inlined in quotes in Timestamp.toString form
						// (yyyy-mm-dd hh:mm:ss.f...).
						queryBuilder.append("'");
						queryBuilder.append(value.toString());
						queryBuilder.append("'");
					} else
					if (fieldType == Table.FieldType.RAW)
						queryBuilder.append("?");
				}
				queryBuilder.append(")");

				// Create array with "raw" and string fields
				params.clear();
				// Only non-null STRING and RAW values are added, in field order, so the parameters
				// match the "?" placeholders written above one for one.
				for (int i = 0; i < table.getFieldCount(); i++) {
					String fieldName = table.getFieldName(i);
					Table.FieldType fieldType = table.getFieldType(i);
					Object value = data.get(fieldName);
					if (fieldType == Table.FieldType.RAW && value != null)
						params.add(value);
					else
					if (fieldType == Table.FieldType.STRING && value != null)
						params.add(value.toString());
				}

				// Perform update
				connection.update(queryBuilder.toString(),params.toArray());
			}
		} catch (Exception e) {
			// On any failure the error is shown and logged. The finally block still closes the
			// remote connection and returns the local one to the pool.
			reportError(Common.getStr("MiscNimelfsinTab.Sync.DbError"));
			Common.logException(e);
			return;
		} finally {
			if (mainDbConnection != null) {
				mainDbConnection.close();
				mainDbConnection = null;
			}
			if (connection != null) {
				SqlPool.release(connection);
				connection = null;
			}
		}
	}

	/**
	 * Writes the text to the dialog, keeps the dialog open so the message can be read, fills the
	 * bar and asks the process to stop.
	 */
	private void reportError(String text)
	{
		addLogLine(text);
		setCloseAfterCompletion(false);
		setProgressValue(100.0);
		requestTermination();
	}

	/**
	 * Saves the ID of the last processed USERLOG entry in PARAMI, the marker that processLogs
	 * starts from on the next run.
	 */
	private void storeLastLogId(SqlConnection connection,int value) throws SQLException
	{
		connection.update(String.format("UPDATE PARAMI SET PARAMVALUE=%d WHERE NAME='MISC_NIMELFSIN_LASTLOGID'",value));
	}

	/**
	 * Writes a remote USERLOG row with the active user as USERID, the configured MISC_NIMELFSIN_AP
	 * as APID and the employee as OBJID. The text is bound as bytes through Common.strToBytes, and
	 * the time is inlined as a Timestamp string.
	 */
	private void insertUserLog(SqlConnection connection,Timestamp time,int empId,String text) throws SQLException
	{
		String query = String.format("INSERT INTO USERLOG (LOGTIME,USERID,CLIENTIP,APID,OBJID,TEXT) VALUES ('%s',%d,'127.0.0.1',%d,%d,?)",
			time.toString(),
			Integer.valueOf(ActiveUser.getId()),
			Integer.valueOf(Globals.get().getInt("MISC_NIMELFSIN_AP")),
			Integer.valueOf(empId));
		connection.update(query,new Object[] { Common.strToBytes(text) } );
	}

	/**
	 * Inserts into the LOGS table of the TC-DB-LOG schema on the remote server, with AREA 0 and
	 * with the employee and access point as hints. The 20-byte record embeds the access point id
	 * (low 16 bits) and the employee id (32 bits), each high byte first, between fixed bytes.
	 */
	private void insertExitPassLog(SqlConnection connection,Timestamp time,int empId) throws SQLException
	{
		int apId = Globals.get().getInt("MISC_NIMELFSIN_AP");
		String query = String.format("INSERT INTO `TC-DB-LOG`.LOGS (LOGTIME,AREA,LOGDATA,EMPHINT,DEVHINT) VALUES ('%s',0,?,%d,%d)",
			time.toString(),
			Integer.valueOf(empId),
			Integer.valueOf(apId));
		// Raw exit pass log data
		byte[] logData = new byte[] { (byte)0xfe,0x06,(byte)(apId >> 8),(byte)apId,0x01,0x03,(byte)(empId >> 24),(byte)(empId >> 16),(byte)(empId >> 8),(byte)empId,0,0,0,0,0,0,0,0,(byte)0xff,(byte)0xff };
		connection.update(query,new Object[] { logData } );
	}

	/**
	 * Creates at most one single-day rule per employee name and date. It returns quietly if the
	 * employee is not an AVAILABLE EMP in the local PERSONAL table, or if the remote side already
	 * has an AVAILABLE rule with the same name, date and POWERIDX. A repeated dismiss entry on the
	 * same day therefore adds no second rule.
	 */
	private void insertDismissRule(SqlConnection localConnection,SqlConnection mainDbConnection,Timestamp time,int empId) throws SQLException
	{
		int apId = Globals.get().getInt("MISC_NIMELFSIN_AP");

		// Skip if the employee is not available in local Db
		ResultSet sqlRes = localConnection.query("SELECT NAME FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND ID="+empId);
		if (!sqlRes.next())
			return;
		String empName = Common.bytesToStr(sqlRes.getBytes("NAME"));

		// Skip if a rule with this name already exists for this date
		String ruleName = Common.getStr("MiscNimelfsinTab.Sync.RuleName")+" "+empName;
		// The same formatted date is used for STARTDATE and ENDDATE, so the rule covers exactly
		// that day.
		String dateStr = Common.formatDate(time);
		String query = String.format("SELECT COUNT(*) AS R FROM ACCESSRULES WHERE STARTDATE='%s' AND ENDDATE='%s' AND POWERIDX=12 AND NAME=? AND STATUS='AVAILABLE'",
			dateStr,dateStr);
		sqlRes = mainDbConnection.query(query,new Object[] { Common.strToBytes(ruleName) });
		// COUNT(*) always returns one row, so next() is not checked.
		sqlRes.next();
		if (sqlRes.getInt("R") > 0)
			return;

		// Create one normal single-day rule and bind it to the employee and AP
		query = String.format("INSERT INTO ACCESSRULES (RULETYPE,STATUS,STARTDATE,ENDDATE,POWERIDX,NAME,OVERRIDE_WT,NRULES,RULE0) VALUES ('NORMAL','AVAILABLE','%s','%s',12,?,1,1,?)",dateStr,dateStr);
		// RULE0 is 24*60 = 1440 bytes, each set to 3.
		byte[] dayRule = new byte[24 * 60];
		for (int i = 0; i < dayRule.length; i++)
			dayRule[i] = (byte)3;
		mainDbConnection.update(query,Common.strToBytes(ruleName),dayRule);

		// The new rule's auto ID is fetched, any bindings already stored under that ID are
		// deleted, and then the rule is bound to this employee and this access point.
		int ruleId = mainDbConnection.queryLastAutoId("ACCESSRULES");
		query = String.format("DELETE FROM RULEBINDINGS WHERE RULE_ID=%d",ruleId);
		mainDbConnection.update(query);
		query = String.format("DELETE FROM DEVRULEBINDINGS WHERE RULE_ID=%d",ruleId);
		mainDbConnection.update(query);
		query = String.format("INSERT INTO RULEBINDINGS (RULE_ID,PERSONAL_ID) VALUES (%d,%d)",ruleId,empId);
		mainDbConnection.update(query);
		query = String.format("INSERT INTO DEVRULEBINDINGS (RULE_ID,DEV_ID) VALUES (%d,%d)",ruleId,apId);
		mainDbConnection.update(query);
	}

	/**
	 * Walks the local USERLOG entries newer than the stored marker, in ascending ID order,
	 * forwarding the three known texts to the remote database.
	 */
	private void processLogs()
	{
		SqlConnection mainDbConnection = null;
		SqlConnection connection1 = null;
		SqlConnection connection2 = null;
		try {
			// Connect to source Db
			mainDbConnection = createMainDbConnection();
			if (mainDbConnection == null) {
				reportError(Common.getStr("MiscNimelfsinTab.Sync.MainDbConnectionError"));
				return;
			}

			// Connections to local Db. connection1 reads the logs, connection2 is used for other queries and updates
			connection1 = SqlPool.alloc();
			connection2 = SqlPool.alloc();

			// Process logs
			ResultSet sqlRes = connection1.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MISC_NIMELFSIN_LASTLOGID'");
			// The PARAMI row named MISC_NIMELFSIN_LASTLOGID must already exist; it is read without
			// checking next().
			sqlRes.next();
			int lastLogId = sqlRes.getInt("PARAMVALUE");
			sqlRes = connection1.query("SELECT ID,LOGTIME,OBJID,TEXT FROM USERLOG WHERE ID>"+lastLogId+" ORDER BY ID");
			while (sqlRes.next()) {
				// lastLogId advances for every row, even for unmatched texts. The marker is stored
				// after each handled entry, so a failure resumes after the last entry that
				// completed.
				lastLogId = sqlRes.getInt("ID");
				String text = Common.bytesToStr(sqlRes.getBytes("TEXT"));
				if (m_sEmpLog.equals(text)) {
					Timestamp time = sqlRes.getTimestamp("LOGTIME");
					int empId = sqlRes.getInt("OBJID");
					insertUserLog(mainDbConnection,time,empId,m_sEmpLog);
					storeLastLogId(connection2,lastLogId);
				} else if (m_sViolationLog.equals(text)) {
					Timestamp time = sqlRes.getTimestamp("LOGTIME");
					int empId = sqlRes.getInt("OBJID");
					insertUserLog(mainDbConnection,time,empId,m_sViolationLog);
					storeLastLogId(connection2,lastLogId);
				} else if (m_sDismissLog.equals(text)) {
					Timestamp time = sqlRes.getTimestamp("LOGTIME");
					int empId = sqlRes.getInt("OBJID");
					// The order is rule, exit-pass record, user log and then the marker. If a step
					// throws, this entry is retried next run; the duplicate check in
					// insertDismissRule keeps a second rule from being added.
					insertDismissRule(connection2,mainDbConnection,time,empId);
					insertExitPassLog(mainDbConnection,time,empId);
					insertUserLog(mainDbConnection,time,empId,m_sDismissLog);
					storeLastLogId(connection2,lastLogId);
				}
			}
			// Also records trailing unmatched entries. For example, with new IDs 5, 6 and 7 where
			// only 6 matches, 6 is stored inside the loop and 7 here.
			storeLastLogId(connection2,lastLogId);
		} catch (Exception e) {
			reportError(Common.getStr("MiscNimelfsinTab.Sync.DbError"));
			Common.logException(e);
			return;
		} finally {
			if (mainDbConnection != null) {
				mainDbConnection.close();
				mainDbConnection = null;
			}
			if (connection1 != null) {
				SqlPool.release(connection1);
				connection1 = null;
			}
			if (connection2 != null) {
				SqlPool.release(connection2);
				connection2 = null;
			}
		}
	}
}
