/*
 * Starts the bundled database server, but only when the shared configuration in
 * DatabaseCommandHandler names internal MySQL and the server is not already running. Each refusal
 * prints a message and returns without error, and a successful start ends by reloading that
 * configuration.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.adminui.CommandLine;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;

public class StartDatabaseServerCommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws Exception {
        if (!DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            System.out.println("Using external DB server. Operation unavailable.");
            return;
        }
        if (DatabaseCommandHandler.serverDbIsWorking()) {
            System.out.println("DB server already running");
            return;
        }
        CommandLine.executeStartDB(true);
        System.out.println("DB server was started");
        // Runs only after executeStartDB returns; an exception from the start skips both the
        // message and the reload.
        DatabaseCommandHandler.reloadConfig();
    }

    @Override
    public String getHelp() {
        // For an external DBMS the help text is an empty string.
        return DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL) ?
                "\"startDBserver\" for starting database server (for internal DB server only)" : "";
    }

    @Override
    public String getCommand() {
        return "startDBserver";
    }
}
