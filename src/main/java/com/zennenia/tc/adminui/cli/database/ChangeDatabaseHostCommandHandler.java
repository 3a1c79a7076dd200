/*
 * CLI command "setHost VALUE": it stores the argument as the database host through
 * DatabaseCommandHandler. It throws for the internal MySQL type, where its help is empty.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

public class ChangeDatabaseHostCommandHandler implements CommandHandler {
    @Override
    public void run(String command) {
        if (SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            throw new IllegalStateException(Common.getStr("AdminUI.CLI.UnsupportedForDbType"));
        }
        // The raw argument is stored with no format check, including an empty string.
        DatabaseCommandHandler.setConfigValue("host", command);
    }

    @Override
    public String getHelp() {
        if (SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            return "";
        }
        return CLIHelper.get("setHost {VALUE}", DatabaseCommandHandler.getConfigValue("host"));
    }

    @Override
    public String getCommand() {
        return "setHost";
    }
}
