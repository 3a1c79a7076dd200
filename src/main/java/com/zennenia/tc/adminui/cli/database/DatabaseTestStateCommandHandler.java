/*
 * Prints a connection check for the configured database, followed by the status of each service
 * database. It re-initializes SqlConnectionFactory from the shared config and opens a test
 * connection. It then opens a connection to "TC-DB-MAIN" and reads the stored schema version,
 * printing true or false for each stage. Service status comes from ServiceDbsUtils as one "<name>
 * DB: [<status>]" line per entry. Only internal MySQL, external MySQL and external PostgreSQL are
 * supported; any other type throws IllegalStateException before any status is printed.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.ServiceDbsUtils;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseTestStateCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws IOException, InterruptedException {

        ServiceDbsUtils serviceDbsUtils = new ServiceDbsUtils(DatabaseCommandHandler.config);
        testSphinxdDbConnection();
        serviceDbsUtils.getServicesDbsStatus().forEach((key, value) ->
                System.out.printf("%s DB: [%s]\n", key, value.name()));

    }

    private void testSphinxdDbConnection(){

        // Init from the shared config so the test uses its current in-memory values, including
        // unsaved ones.
        SqlConnectionFactory.init(DatabaseCommandHandler.config);

        SqlConnection.DbmsType type = DatabaseCommandHandler.config.getDbmsType();
        if (type == SqlConnection.DbmsType.INTERNAL_MYSQL
                || type == SqlConnection.DbmsType.EXTERNAL_MYSQL
                || type == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {

            // -1 is printed when neither version query succeeds.
            int dbVer = -1;
            SqlConnection connection = null;
            try {
                connection = SqlConnection.createTestConnection(DatabaseCommandHandler.config);
                System.out.println(Common.getStr("AdminUI.CLI.Connection") + "[true]");
                try {
                    // A failure here is caught by the inner handler, so the output reads
                    // Connection [true] followed by DB [false].
                    connection = SqlConnection.createConnection(
                            DatabaseCommandHandler.config, "TC-DB-MAIN", false);
                    System.out.println(Common.getStr("AdminUI.CLI.Connection.DB") + "[true]");
                    try {
                        // The version is read from a PARAMVALUE column first. On SQLException the
                        // same row is tried with a VALUE column instead.
                        ResultSet xSqlRes = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'");
                        xSqlRes.next();
                        dbVer = xSqlRes.getInt("PARAMVALUE");
                    } catch (SQLException e) {
                        try {
                            ResultSet xSqlRes = connection.query("SELECT VALUE FROM PARAMI WHERE NAME='DBVER'");
                            xSqlRes.next();
                            dbVer = xSqlRes.getInt("VALUE");

                        } catch (Exception e1) {
                            // version stays unknown (-1)
                        }
                    }
                    System.out.println(Common.getStr("AdminUI.Mysql.FormatVer.DbVerFact") + "[" + dbVer + "]");
                    // The expected value is a fixed literal printed beside the actual one; the
                    // code does no comparison.
                    System.out.println(Common.getStr("AdminUI.Mysql.FormatVer.DbVerExpected") + "[392]");
                } catch (Exception e) {
                    System.out.println(Common.getStr("AdminUI.CLI.Connection.DB") + "[false]");
                }
            } catch (Exception e) {
                System.out.println(Common.getStr("AdminUI.CLI.Connection") + "[false]");
            } finally {
                // connection is still null when the test connection failed, so nothing is closed
                // in that case.
                if (connection != null) {
                    connection.close();
                }
            }
        } else {
            throw new IllegalStateException(Common.getStr("AdminUI.CLI.UnsupportedForDbType"));
        }
    }

    @Override
    public String getHelp() {
        return "\"test\" for test connection";
    }

    @Override
    public String getCommand() {
        return "test";
    }
}
