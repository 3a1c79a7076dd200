/*
 * Loads a .sql backup into the internal MySQL server with the mysql client, then sets the database
 * passwords again. run asks for a yes/no confirmation and a file path, while runWithParameters
 * takes the path as its single argument. Both accept only an existing absolute file whose
 * extension contains "sql". importDatabase stops the SPHINXD service if it is running and feeds
 * the file to mysql with its source command. It then re-initializes the root password from the
 * shared config, runs SetMysqlAutoPassword, and reloads the config from disk.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.CommandLine;
import com.zennenia.tc.adminui.SetMysqlAutoPassword;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.tools.CommandLineWaittingBar;
import com.zennenia.tc.adminui.dbservice.MysqlExeHelper;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.io.Console;
import java.io.File;

public class ImportDatabaseCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws Exception {
        if (!DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            System.out.println("Using external DB server. Operation unavailable.");
            return;
        }
        System.out.println(Common.getStr("AdminUI.loadDb.confirmText") + " (yes/no)");
        Console c = System.console();
        String line = c.readLine();
        // Answers are compared ignoring case; anything other than yes or no falls through to the
        // invalid-input message.
        if (line.equalsIgnoreCase("no")) {
            System.out.println("Operation was been canceled.");
            return;
        } else if (line.equalsIgnoreCase("yes")) {
            System.out.println("Enter the absolute path on backup file (latin only):");
            line = c.readLine();
            File file = new File(line);
            // The extension is the text from the last dot of the lowercased name. "backup.sql"
            // passes, and so does "backup.mysql" because ".mysql" contains "sql"; a name with no
            // dot fails.
            if (file.exists()
                    && file.isAbsolute()
                    && file.isFile()
                    && file.getName().toLowerCase().lastIndexOf('.') >= 0
                    && file.getName()
                    .toLowerCase()
                    .substring(file.getName().toLowerCase().lastIndexOf('.')).contains("sql")) {

                // The return keeps the success path from also printing the invalid-input message
                // below.
                importDatabase(line);
                return;
            }
        }
        System.out.println("Invalid input. Operation was been canceled.");
    }

    @Override
    public void runWithParameters(String[] parameters) throws Exception {
        // Exactly one argument is accepted, and no confirmation is asked on this path.
        if (parameters.length == 1) {
            File file = new File(parameters[0]);
            if (file.exists()
                    && file.isAbsolute()
                    && file.isFile()
                    && file.getName().toLowerCase().lastIndexOf('.') >= 0
                    && file.getName()
                    .toLowerCase()
                    .substring(file.getName().toLowerCase().lastIndexOf('.')).contains("sql")) {

                importDatabase(parameters[0]);
            } else {
                System.out.println("Invalid input. Operation was been canceled.");
            }
        } else {
            System.out.println("Invalid number of arguments");
        }

    }

    private void importDatabase(String file) {
        // Returns before stopping anything when the DB server is not reported as running.
        if (!ServiceMonitor.get().isDbRunning()) {
            System.out.println("DB server is not running or you have not access for it");
            return;
        }
        CommandLineWaittingBar bar = new CommandLineWaittingBar();
        if (ServiceMonitor.get().isSphinxdRunning()) {
            CommandLine.executeStop(CommandLine.ServiceType.SPHINXD);
        }
        // Backslashes become forward slashes for mysql's source command, so "C:\b\x.sql" becomes
        // "C:/b/x.sql". The whole "source ..." statement is quoted as a single -e argument.
        String sFileName = file.replace('\\', '/');
        ProcessBuilder pb = MysqlExeHelper.createProcessBuilder("mysql.exe", "-e", "\"source " + sFileName + "\"");
        try {
            Process process = pb.start();
            bar.start(process);
        } catch (Exception xE) {
            bar.printError(Common.getStr("AdminUI.error.failedToStartMysql") + " " + xE);
            return;
        }
        // Runs after bar.start returns; the root password step is tried only while the factory's
        // DBMS is internal MySQL.
        if (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL) {
            // init passwords
            SqlConnection dbConnection = null;
            try {
                // Reload first so the root password comes from the file rather than from unsaved
                // in-memory edits.
                DatabaseCommandHandler.reloadConfig();
                DbUsersCfg dbUsersCfg = DatabaseCommandHandler.config;
                dbConnection = SqlConnectionFactory.createSqlConnection();
                dbConnection.initMysqlRoot(dbUsersCfg.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL));
            } catch (Exception e) {
                // Failures are reported through Common.error and do not stop the steps that
                // follow.
                Common.error(null, Common.getStr("AdminUI.error.failedToInitUser") + " " + e);
            } finally {
                if (dbConnection != null) {
                    dbConnection.close();
                }
            }
        }

        // Runs even when the root step above failed. A false result is reported, and the config is
        // still reloaded.
        boolean ok = new SetMysqlAutoPassword().run(null);
        if (!ok) {
            Common.error(null, Common.getStr("AdminUI.error.failedToSetDbPassword"));
        }
        // Final reload so the shared config and the factory match the file as it stands after the
        // password steps.
        DatabaseCommandHandler.reloadConfig();
    }

    @Override
    public String getHelp() {
        // Returns an empty help text for any DBMS type other than internal MySQL.
        return DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)
                ?
                "\"importDB\" for import database (for internal DB server only)"
                : "";
    }

    @Override
    public String getCommand() {
        return "importDB";
    }
}
