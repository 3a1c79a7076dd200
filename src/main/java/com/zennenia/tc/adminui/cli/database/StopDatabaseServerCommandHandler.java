/*
 * Stops the bundled database server on request, refusing with a message when an external DBMS is
 * configured or the server is already down. Before MySQL is stopped, the sphinxd service is
 * stopped whenever ServiceMonitor reports it running.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.adminui.CommandLine;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.db.SqlConnection;

public class StopDatabaseServerCommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws Exception {
        if (!DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            System.out.println("Using external DB server. Operation unavailable.");
            return;
        }
        // serverDbIsWorking decides the state, so a stopped server gives a message rather than an
        // error.
        if (!DatabaseCommandHandler.serverDbIsWorking()) {
            System.out.println("DB server already stopped");
            return;
        }
        // Для начала останавливаем sphinxd
        if (ServiceMonitor.get().isSphinxdRunning()) {
            CommandLine.stopServiceImpl(CommandLine.ServiceType.SPHINXD, false);
        }
        // Теперь бд
        CommandLine.executeStop(CommandLine.ServiceType.MYSQL);
        System.out.println("DB server was stopped");
    }

    @Override
    public String getHelp() {
        // The help text is empty unless the DBMS type is internal MySQL, the same test run uses.
        return DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL) ?
                "\"stopDBserver\" for stopping database server (for internal DB server only)" : "";
    }

    @Override
    public String getCommand() {
        return "stopDBserver";
    }
}
