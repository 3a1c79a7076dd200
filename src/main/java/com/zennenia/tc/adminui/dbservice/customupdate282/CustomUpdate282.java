/*
 * Reads the SMS connection settings from PARAMB into a name-to-value map and, only when they match
 * one specific SMPP setup, rewrites them for the SMSC sender. The old SMS_CON_PARAM5 value moves
 * into SMS_CON_PARAM3, parameters 4 to 6 are blanked, and SMS_SENDER becomes "SMSC". Errors are
 * logged, not thrown, and the connection this method opens is closed in finally.
 */
package com.zennenia.tc.adminui.dbservice.customupdate282;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.util.HashMap;

public class CustomUpdate282 {

	public static void execute() {
		SqlConnection xConnection = null;
		try {
			xConnection = SqlConnectionFactory.createSqlConnection();
			
			// проверить является ли SMPP в smsc.ru
			HashMap<String, String> nameToValue = new HashMap<String, String>();
			
			// Absent rows leave their keys out of the map, so lookups return null and the
			// constant-first equals checks below fail, leaving the settings untouched.
			ResultSet rs = xConnection.query("SELECT NAME,PARAMVALUE FROM PARAMB WHERE NAME IN ('SMS_CON_PARAM1','SMS_CON_PARAM2','SMS_CON_PARAM3','SMS_CON_PARAM4','SMS_CON_PARAM5','SMS_SENDER')");
			while (rs.next())
				nameToValue.put(Common.bytesToStr(rs.getBytes("NAME")), Common.bytesToStr(rs.getBytes("PARAMVALUE")));
			// All three must hold: sender is "SMPP", SMS_CON_PARAM3 equals one of the two host
			// strings, and SMS_CON_PARAM4 is exactly "3700".
			if ("SMPP".equals(nameToValue.get("SMS_SENDER")) && 
				(("smpp.smsc.ru".equals(nameToValue.get("SMS_CON_PARAM3"))) || ("smpp2.smsc.ru".equals(nameToValue.get("SMS_CON_PARAM3")))) && ("3700".equals(nameToValue.get("SMS_CON_PARAM4"))) ) {
				// нашли
				String sender = nameToValue.get("SMS_CON_PARAM5");
				// SMS_CON_PARAM5 was captured before it is blanked two statements later, so this
				// order must be kept.
				xConnection.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='SMS_CON_PARAM3'", sender);
				xConnection.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='SMS_CON_PARAM4'", "");
				xConnection.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='SMS_CON_PARAM5'", "");
				xConnection.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='SMS_CON_PARAM6'", "");
				xConnection.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='SMS_SENDER'",    "SMSC");
			}
		}
		catch (Exception e) {
			Common.logException(e);
		}
		finally {
			if (xConnection != null) {
				xConnection.close();
				xConnection = null;
			}
		}
	}
	
}
