/*
 * Dumps the internal MySQL databases to a .sql file with mysqldump, after asking the user for a
 * target path. run turns the typed line into a file path: empty input becomes the home directory,
 * and a bare name without a separator goes into the home directory with ".sql" added. A missing
 * directory is created, and a directory path gets a timestamped file name. exportDatabase stops
 * the SPHINXD service if it is running, then dumps the two main databases plus each service
 * database named in the shared config, with a waiting bar following the process.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.CommandLine;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.tools.CommandLineWaittingBar;
import com.zennenia.tc.adminui.dbservice.MysqlExeHelper;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;

import java.io.Console;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportDatabaseCommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws Exception {
        // Export works only with the internal server; for other types the command prints a message
        // and returns.
        if (!DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            System.out.println("Using external DB server. Operation unavailable.");
            return;
        }
        System.out.println("Enter the absolute path for backup file (latin only)");
        System.out.println("Be sure to include the file extension (.sql)");
        System.out.println("If you leave empty path, it will be selected HOME directory");
        System.out.println("If you leave empty name, it will be generated automatically");
        Console c = System.console();
        // System.console() returns null when no console is attached, for example with redirected
        // input, and then this call throws NullPointerException.
        String line = c.readLine();
        if (line.isEmpty()) {
            line = Common.getUserHomePath();
        }
        // Forward slashes become the platform separator, so "C:/dumps" and "C:\dumps" are handled
        // alike.
        line = line.replace("/", File.separator);
        // For example, "mydump" becomes "<home>\mydump.sql".
        if (!line.contains(File.separator)) {
            line = Common.getUserHomePath() + File.separator + line;
            if (!line.endsWith(".sql")) {
                line += ".sql";
            }
        }
        File path = new File(line);

        // A missing path is created as a directory when the text after its last separator,
        // excluding the final character, has no dot. "C:\dumps\new" checks "\ne" and is created,
        // while "C:\dumps\a.sql" checks "\a.sq" and is not.
        if (!path.exists() && !line.substring(line.lastIndexOf(File.separator), line.length() - 1).contains(".")) {
            if (!path.mkdirs()) {
                System.err.println("Directory not may be created!");
                return;
            }
        }

        // A directory gets a file name of "backupTcDB", then day, month, year, hours, minutes and
        // seconds with no separators, then ".sql".
        if (path.isDirectory()) {
            line += File.separator
                    + "backupTcDB"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss"))
                    + ".sql";
        } else if (!line.endsWith(".sql")) {
            line += ".sql";
        }
        exportDatabase(line);
    }

    private void exportDatabase(String path) {
        // Returns before stopping anything when the DB server is not reported as running.
        if (!ServiceMonitor.get().isDbRunning()) {
            System.out.println("DB server is not running or have not access for it");
            return;
        }
        if (ServiceMonitor.get().isSphinxdRunning()) {
            // SPHINXD is stopped before the dump and is not restarted in this method.
            CommandLine.executeStop(CommandLine.ServiceType.SPHINXD);
        }
        CommandLineWaittingBar bar = new CommandLineWaittingBar();

        // The path is wrapped in double quotes as one argument. "-r" names the result file, "-f"
        // keeps dumping after errors, and "--hex-blob" writes binary columns as hex.
        List<String> args = new ArrayList<>(
                Arrays.asList("-f", "-r", "\""
                        + path
                        + "\"", "--hex-blob", "--databases", "tc-db-main", "tc-db-log")
        );

        // Each config key containing "-service.database" anywhere adds its value, lowercased, as
        // another database to dump.
        Pattern pattern = Pattern.compile("-service\\.database");
        DbUsersCfg dbUsersCfg = DatabaseCommandHandler.config;
        Set<String> keys = dbUsersCfg.getKeys();
        for (String key : keys) {
            Matcher matcher = pattern.matcher(key);
            if (matcher.find()) {
                args.add(dbUsersCfg.getValue(key).toLowerCase());
            }
        }

        ProcessBuilder pb = MysqlExeHelper.createProcessBuilder("mysqldump.exe", args);
        try {
            Process process = pb.start();
            bar.start(process);
        } catch (Exception xE) {
            bar.printError(Common.getStr("AdminUI.error.failedToStartMysqlDump") + " " + xE);
            return;
        }
        // Printed only when mysqldump was started.
        System.out.println("File was been saved in directory:");
        System.out.println(path);
    }

    @Override
    public String getHelp() {
        // Returns an empty help text for any DBMS type other than internal MySQL.
        return DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)
                ?
                "\"exportDB\" for export database (for internal DB server only)"
                : "";
    }

    @Override
    public String getCommand() {
        return "exportDB";
    }
}
