/*
 * CLI command "setPort VALUE": it stores the database port through DatabaseCommandHandler. It is
 * refused for the internal MySQL type.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

public class ChangeDatabasePortCommandHandler implements CommandHandler {
    @Override
    public void run(String command) {
        if (SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            throw new IllegalStateException(Common.getStr("AdminUI.CLI.UnsupportedForDbType"));
        }
        // Only 1 to 65535 passes: "5432" is stored, while "70000" or "0" raises WrongPort.
        int port = Common.parseIntFromStringOrZero(command);
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(Common.getStr("AdminUI.CLI.WrongPort"));
        }
        // The original string is stored, not the parsed number.
        DatabaseCommandHandler.setConfigValue("port", command);
    }

    @Override
    public String getHelp() {
        if (SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            return "";
        }
        return CLIHelper.get("setPort {VALUE}", DatabaseCommandHandler.getConfigValue("port"));
    }

    @Override
    public String getCommand() {
        return "setPort";
    }
}
