/*
 * CLI command "setDatabase VALUE": it stores the argument as the database name. It is accepted
 * only for the external Postgres type, and for any other type it throws and shows empty help.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

public class ChangeDatabaseNameCommandHandler implements CommandHandler {
    @Override
    public void run(String command) {
        if (!SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            throw new IllegalStateException(Common.getStr("AdminUI.CLI.UnsupportedForDbType"));
        }
        // The raw argument is stored unvalidated.
        DatabaseCommandHandler.setConfigValue("database", command);
    }

    @Override
    public String getHelp() {
        if (!SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            return "";
        }
        return CLIHelper.get("setDatabase {VALUE}", DatabaseCommandHandler.getConfigValue("database"));
    }

    @Override
    public String getCommand() {
        return "setDatabase";
    }
}
