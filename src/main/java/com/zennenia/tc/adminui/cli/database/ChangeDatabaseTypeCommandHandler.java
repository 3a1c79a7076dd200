/*
 * CLI command "setType VALUE": it switches the DBMS type by case-insensitive match against the
 * config names of the enabled types. The canonical name, not the user's spelling, is passed on,
 * and any other value raises "Unsupported value". Help shows the current type and the enabled
 * choices.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

public class ChangeDatabaseTypeCommandHandler implements CommandHandler {
    @Override
    public void run(String command) {
        for (SqlConnection.DbmsType type : SqlConnection.DbmsType.getEnabledTypes()) {
            if (type.getConfigTypeName().equalsIgnoreCase(command)) {
                DatabaseCommandHandler.setDbType(type.getConfigTypeName());
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported value");
    }

    @Override
    public String getHelp() {
        return CLIHelper.get("setType {VALUE}", SqlConnectionFactory.getDbmsType().getConfigTypeName(),
                SqlConnection.DbmsType.getEnabledTypes().stream().map(SqlConnection.DbmsType::getConfigTypeName).toArray());
    }

    @Override
    public String getCommand() {
        return "setType";
    }
}
