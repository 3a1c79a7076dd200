/*
 * Runs an SQL script against the main database outside any dialog. It loads the database user
 * configuration, initialises the connection factory, opens a TC-DB-MAIN connection and executes
 * the script. It then reports "OK" or the exception text in an ownerless message box.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.SqlScriptExecutor;

import java.io.File;

public class ExecuteSql {
	public static void execute(String script) {
		SqlConnection connection = null;
		try {
			DbUsersCfg dbUsersCfg = new DbUsersCfg();
			dbUsersCfg.loadFromCfg();
			SqlConnectionFactory.init(dbUsersCfg);
			connection = SqlConnectionFactory.createSqlConnection("TC-DB-MAIN");
			// A leading "!" means a classpath resource: "!x.sql" loads resource "x.sql". Anything
			// else is a file path.
			if (script.startsWith("!")) {
				SqlScriptExecutor.execute(connection,
				                          ExecuteSql.class.getClassLoader().getResource(script.substring(1)));
			} else {
				SqlScriptExecutor.execute(connection, new File(script));
			}
			Common.infoNoOwner("OK");
		} catch (Exception e) {
			Common.logException(e);
			Common.errorNoOwner(e.toString());
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}
}
